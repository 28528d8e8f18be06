/*
 * Holds one topic's data: its id and name, created and updated dates, a score, counts of truths,
 * falses, refesses and pins, and a pinned flag. Instances are built either directly or by
 * fromJson, which hands the JSON to the shared gson instance. Two topics are equal and hash alike
 * when their names match, whatever their ids. The tag is built from the name, while the share link
 * is built from the id.
 */
package sg.landevik.core.topic;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

import sg.landevik.core.AbstractEntity;
import sg.landevik.core.Shareable;
import sg.landevik.core.Taggable;

public class Topic extends AbstractEntity implements Serializable, Taggable, Shareable {

    private String id;
    private String name;
    /**
     * The JSON keys created_at, updated_at and fess_score map to these camel-case fields. Every
     * other field is read from a key spelled exactly like its name.
     */
    @SerializedName("created_at")
    private Date createdAt;
    @SerializedName("updated_at")
    private Date updatedAt;
    @SerializedName("fess_score")
    private float fessScore;
    private int truths;
    private int falses;
    private int refesses;
    private int pins;
    private boolean pinned;

    public Topic() {

    }

    public Topic(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Uses one string as both id and name, so new Topic("news") gets id "news", name "news" and
     * tag "#news".
     */
    public Topic(String topic) {
        this.id = topic;
        this.name = topic;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public int getPins() {
        return pins;
    }

    public void setPins(int pins) {
        this.pins = pins;
    }

    public float getFessScore() {
        return fessScore;
    }

    public void setFessScore(float fessScore) {
        this.fessScore = fessScore;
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

    public int getRefesses() {
        return refesses;
    }

    public void setRefesses(int refesses) {
        this.refesses = refesses;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    /**
     * Deserialize string into topic object
     *
     * @param json json string representation of topic object
     * @return topic object
     */
    public static Topic fromJson(String json) {
        // Gson skips JSON keys that have no matching field. A field whose key is missing keeps its
        // default: 0, false or null.
        return gson.fromJson(json, Topic.class);
    }

    @Override
    public String getShareUrl() {
        // The id is appended exactly as stored, so a topic whose id was never set gets a link
        // ending in "null".
        return "https://landevik.example/topics/" + this.id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        Topic topic = (Topic) o;

        // Only the name is compared, so name must be set before equals is called, and topics with
        // different ids but the same name count as equal.
        return name.equals(topic.name);

    }

    @Override
    public int hashCode() {
        // Hashes by name to stay consistent with equals, so any change to equals must change this
        // too.
        return name.hashCode();
    }

    @Override
    public String getTag() {
        return "#" + getName();
    }
}
