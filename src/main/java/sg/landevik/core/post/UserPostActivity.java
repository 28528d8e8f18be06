/*
 * Holds one post as it appears in a user's activity list, filled by Gson from JSON. Snake_case
 * keys are mapped to fields through SerializedName. Equality and hashing use only the id, so two
 * objects with the same id but different counts are treated as the same entry.
 */
package sg.landevik.core.post;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

import sg.landevik.core.AbstractEntity;
import sg.landevik.core.member.Fesser;

/**
 * A post as it appears in a user's activity.
 */
public class UserPostActivity extends AbstractEntity {
    /* Fields */
    private Fesser author;
    private String id;
    private Post.Target targets;
    private String content;
    @SerializedName("created_at")
    private Date createdAt;
    private int judgements;
    @SerializedName("total_comments")
    private int totalComments;
    /**
     * Gson matches this JSON key exactly as written, including the capital H, so "total_hearts"
     * would not fill this field.
     */
    @SerializedName("total_Hearts")
    private int totalHearts;
    private int refesses;
    private boolean banned;

    public Fesser getAuthor() {
        return author;
    }

    public void setAuthor(Fesser author) {
        this.author = author;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Post.Target getTargets() {
        return targets;
    }

    public void setTargets(Post.Target targets) {
        this.targets = targets;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public int getJudgements() {
        return judgements;
    }

    public void setJudgements(int judgements) {
        this.judgements = judgements;
    }

    public int getTotalComments() {
        return totalComments;
    }

    public void setTotalComments(int totalComments) {
        this.totalComments = totalComments;
    }

    public int getTotalHearts() {
        return totalHearts;
    }

    public void setTotalHearts(int totalHearts) {
        this.totalHearts = totalHearts;
    }

    public int getRefesses() {
        return refesses;
    }

    public void setRefesses(int refesses) {
        this.refesses = refesses;
    }

    public boolean isBanned() {
        return banned;
    }

    public void setBanned(boolean banned) {
        this.banned = banned;
    }

    /* Boilerplate */
    @Override
    public boolean equals(Object o) {
        // Matching classes must be exactly the same, so a subclass instance never equals a
        // UserPostActivity.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UserPostActivity that = (UserPostActivity) o;

        // Counts, content and author are not compared. A null id here throws a
        // NullPointerException, so both objects need an id before they are compared.
        if (!id.equals(that.id)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing the id alone. Like equals, it throws when the id is null, for
        // example on an object built without an id.
        return id.hashCode();
    }

}
