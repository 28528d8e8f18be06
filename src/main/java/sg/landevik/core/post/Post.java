/*
 * Models a post as exchanged in JSON through Gson, with snake_case keys mapped to fields by
 * @SerializedName. The two votes are kept as raw ints (1, -1 or 0) and converted to the Judgement
 * and Verdict enums on read and back on write. Target lists the communities and topics a post is
 * aimed at, and its topics are written and read as plain name strings through TopicStringsAdapter.
 * Posts compare and hash by id alone, and fromJson/toJson use the gson instance this class can
 * reach.
 */
package sg.landevik.core.post;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import sg.landevik.core.Parseable;
import sg.landevik.core.community.Community;
import sg.landevik.core.member.Fesser;
import sg.landevik.core.topic.Topic;

public class Post extends Parseable {
    /**
     * Identity used by equals, hashCode, getKey and the share address.
     */
    private String id;
    private Fesser author;
    private String content;
    @SerializedName("is_refessed")
    private boolean refessed;
    @SerializedName("is_flagged")
    private boolean flagged;
    @SerializedName("is_mine")
    private boolean mine;
    @SerializedName("is_saved")
    private boolean saved;
    @SerializedName("known_refessers")
    private List<Fesser> knownRefessers;
    /**
     * Where the post is aimed; stays null when the JSON has no such key.
     */
    private Target targets;
    @SerializedName("created_at")
    private Date createdAt;
    private int truths;
    private int falses;
    private int refesses;
    @SerializedName("total_comments")
    private int totalComments;
    /**
     * Raw verdict from "ar_vote"; read through getVerdict.
     */
    @SerializedName("ar_vote")
    private int verdict;
    /**
     * Raw judgement from "tf_vote"; read through getJudgement.
     */
    @SerializedName("tf_vote")
    private int judgement;
    private boolean open;
    /**
     * Only whether this list is non-empty is used, by isAuthenticated.
     */
    @SerializedName("authenticated")
    private List<Community> authenticated;
    @SerializedName("hide_name")
    private boolean  hideName;

    /**
     * Used by Gson, which fills fields straight from JSON.
     */
    public Post() { }

    public Post(Fesser author, String content) {
        this.author = author;
        this.content = content;
    }

    public String getId() {
        return id;
    }

    /**
     * Joins the id and the creation time in milliseconds with no separator, e.g. id "7" at 1500 ms
     * gives "71500". createdAt must be set or this throws NullPointerException.
     */
    public String getKey() {
        return id + Long.toString(createdAt.getTime());
    }

    public void setId(String id) {
        this.id = id;
    }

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

    public boolean isHideName() {
        return hideName;
    }

    public void setHideName(boolean hideName) {
        this.hideName = hideName;
    }

    public Target getTargets() {
        return targets;
    }

    public void setTargets(Target targets) {
        this.targets = targets;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public int getTruths() {
        return truths;
    }

    public void setTruths(int truths) {
        this.truths = truths;
    }

    public int getFalses() {
        return falses;
    }

    public void setFalses(int falses) {
        this.falses = falses;
    }

    public int getTotalComments() {
        return totalComments;
    }

    public void setTotalComments(int totalComments) {
        this.totalComments = totalComments;
    }

    public int getRefesses() {
        return refesses;
    }

    public void setRefesses(int refesses) {
        this.refesses = refesses;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean did) {
        this.flagged = did;
    }

    public boolean isRefessed() {
        return refessed;
    }

    public void setRefessed(boolean did) {
        this.refessed = did;
    }

    public boolean isSaved() {
        return saved;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    /**
     * Any stored value other than 1 or -1 maps to NONE.
     */
    public Judgement getJudgement() {
        return Judgement.fromValue(judgement);
    }

    /**
     * Same mapping as getJudgement: 1 is ACCEPT, -1 is REJECT, anything else is NONE.
     */
    public Verdict getVerdict() {
        return Verdict.fromValue(verdict);
    }

    /**
     * Stores TRUE as 1, FALSE as -1 and NONE as 0.
     */
    public void setJudgement(Judgement judgement) { this.judgement = judgement.getValue();}

    /**
     * Stores ACCEPT as 1, REJECT as -1 and NONE as 0.
     */
    public void setVerdict(Verdict verdict) {
        this.verdict = verdict.getValue();
    }

    public List<Fesser> getKnownRefessers() {
        return knownRefessers;
    }

    public void setKnownRefessers(List<Fesser> knownRefessers) {
        this.knownRefessers = knownRefessers;
    }

    public boolean isMine() {
        return mine;
    }

    public void setMine(boolean mine) {
        this.mine = mine;
    }

    /**
     * True only when the list is present and holds at least one community.
     */
    public boolean isAuthenticated() {
        return  this.authenticated != null && this.authenticated.size() > 0;
    }

    /**
     * Appends the id to a fixed base; a null id gives a path ending in "null" by string
     * concatenation.
     */
    public String getShareUrl() {
        return "https://app.example/posts/" + id;
    }

    /**
     * Only objects of exactly this class can match, so a subclass instance never equals a Post;
     * this id must be non-null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Post post = (Post) o;

        return id.equals(post.id);
    }

    /**
     * By id alone, as equals; id must be non-null here.
     */
    @Override
    public int hashCode() {
        return id.hashCode();
    }

    /**
     * Topics in the JSON must be name strings, which TopicStringsAdapter reads.
     */
    public static Post fromJson(String metadata) {
        return gson.fromJson(metadata, Post.class);
    }

    public String toJson() {
        return gson.toJson(this);
    }

    /**
     * Both lists start empty, so add and remove work on a fresh Target. After a setter call or a
     * JSON null they may be null.
     */
    public static class Target {
        private List<Community> communities = new ArrayList<>();
        /**
         * Written and read as an array of names rather than as topic objects.
         */
        @JsonAdapter(TopicStringsAdapter.class)
        private List<Topic> topics = new ArrayList<>();

        public List<Community> getCommunities() {
            return communities;
        }

        public List<Topic> getTopics() {
            return topics;
        }

        public void setCommunities(List<Community> communities) {
            this.communities = communities;
        }

        public void setTopics(List<Topic> topics) {
            this.topics = topics;
        }

        public void addTopic(Topic topic) {
            topics.add(topic);
        }

        public void addCommunity(Community community) {
            communities.add(community);
        }

        public void removeTopic(Topic topic) {
            topics.remove(topic);
        }

        public void removeCommunity(Community community) {
            communities.remove(community);
        }

        public void clearTopics() {
            topics.clear();
        }

        public void clearCommunities() {
            communities.clear();
        }

        /**
         * Empties topics, then communities; the list objects themselves are kept.
         */
        public void clearAll() {
            clearTopics();
            clearCommunities();
        }
    }

    public enum Judgement{
        TRUE,
        FALSE,
        NONE;

        /**
         * FALSE gives -1, NONE gives 0 and TRUE gives 1, the same numbers fromValue reads back.
         */
        public int getValue() {
            int value = 0;

            switch (this) {
                case TRUE:
                    value = 1;
                    break;
                case FALSE:
                    value = -1;
                    break;
                case NONE:
                default:
                    break;
            }

            return value;
        }

        /**
         * Inverse of getValue for 1 and -1; any other number, such as 2, gives NONE.
         */
        public static Judgement fromValue(int judgement) {
            Judgement value = NONE;
            switch(judgement) {
                case -1:
                    value = FALSE;
                    break;
                case 1:
                    value = TRUE;
                    break;
            }

            return value;
        }
    }

    /**
     * Uses the same 1/-1/0 scheme as Judgement, here for ACCEPT, REJECT and NONE.
     */
    public enum Verdict{
        ACCEPT,
        REJECT,
        NONE;

        public int getValue() {
            int value = 0;

            switch (this) {
                case ACCEPT:
                    value = 1;
                    break;
                case REJECT:
                    value = -1;
                    break;
                case NONE:
                default:
                    break;
            }

            return value;
        }

        /**
         * Any number other than 1 or -1 maps to NONE.
         */
        public static Verdict fromValue(int verdict) {
            Verdict value = NONE;
            switch(verdict) {
                case -1:
                    value = REJECT;
                    break;
                case 1:
                    value = ACCEPT;
                    break;
            }

            return value;
        }
    }


    private class CommunitiesStringsAdapter extends TypeAdapter<List<Community>> {
        @Override
        public void write(JsonWriter out, List<Community> communities) throws IOException {
            if (communities == null) {
                out.nullValue();
            } else {
                out.beginArray();
                for (Community community : communities) {
                    out.value(community.getNickname());
                }

                out.endArray();
            }
        }

        @Override
        public List<Community> read(JsonReader in) throws IOException {
            List<Community> communities = null;

            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
            } else {
                communities = new ArrayList<>();
                in.beginArray();
                while (in.hasNext()) {
                    Community community = gson.fromJson(in, Community.class);

                    communities.add(community);
                }
                in.endArray();
            }

            return communities;
        }
    }

    /**
     * Maps a topic list to a JSON array of names and back. A JSON null becomes a null list,
     * replacing Target's empty default.
     */
    private class TopicStringsAdapter extends TypeAdapter<List<Topic>> {
        @Override
        public void write(JsonWriter out, List<Topic> topics) throws IOException {
            if (topics == null) {
                out.nullValue();
            } else {
                out.beginArray();
                // Only the name is written, so any other topic fields are lost in a round trip.
                for (Topic topic : topics) {
                    out.value(topic.getName());
                }

                out.endArray();
            }
        }

        @Override
        public List<Topic> read(JsonReader in) throws IOException {
            List<Topic> topics = null;

            // The null token is consumed so the reader stays in step, and null is returned.
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
            } else {
                topics = new ArrayList<>();
                in.beginArray();
                while (in.hasNext()) {
                    // The name serves as both constructor arguments, e.g. "news" becomes
                    // Topic("news", "news").
                    String topicName = in.nextString();
                    Topic topic = new Topic(topicName, topicName);

                    topics.add(topic);
                }
                in.endArray();
            }

            return topics;
        }
    }
}
