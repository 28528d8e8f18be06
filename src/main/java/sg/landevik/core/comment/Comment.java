/*
 * Holds one comment as parsed from a JSON response, with SerializedName annotations mapping the
 * server's snake_case keys onto fields. Identity rests on the numeric id alone. Two instances of
 * the same comment with different content, heart counts or flags therefore compare equal and share
 * a hash code.
 */
package sg.landevik.core.comment;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

import sg.landevik.core.Parseable;
import sg.landevik.core.member.Fesser;

public class Comment extends Parseable {

    private long id;
    private String content;
    private Fesser author;
    private int post;
    @SerializedName("created_at")
    private Date createdAt;
    private int hearts;
    private int flags;
    @SerializedName("is_hearted")
    private boolean isHearted;
    @SerializedName("is_flagged")
    private boolean isFlagged;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Overrides the content accessors of Parseable, so code working with Parseable reads and
     * writes this field.
     */
    @Override
    public String getContent() {
        return content;
    }

    @Override
    public void setContent(String content) {
        this.content = content;
    }

    public Fesser getAuthor() {
        return author;
    }

    public void setAuthor(Fesser author) {
        this.author = author;
    }

    public int getPost() {
        return post;
    }

    public void setPost(int post) {
        this.post = post;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public int getHearts() {
        return hearts;
    }

    public void setHearts(int hearts) {
        this.hearts = hearts;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public boolean isHearted() {
        return isHearted;
    }

    public void setHearted(boolean isHearted) {
        this.isHearted = isHearted;
    }

    public boolean isFlagged() {
        return isFlagged;
    }

    public void setFlagged(boolean isFlagged) {
        this.isFlagged = isFlagged;
    }

    @Override
    public String toString() {
        // Includes the inherited type field and leaves out the hearted and flagged states.
        return "Comment{" +
                "id='" + id + '\'' +
                ", type='" + type + '\'' +
                ", content='" + content + '\'' +
                ", author=" + author +
                ", post=" + post +
                ", createdAt=" + createdAt +
                ", hearts=" + hearts +
                ", flags=" + flags +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Comment comment = (Comment) o;

        // Only the id is compared.
        if (id != comment.id) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XOR-ing its high half onto its low half. For example,
        // id 2^32 + 5 gives 1 XOR 5 = 4.
        return (int) (id ^ (id >>> 32));
    }
}
