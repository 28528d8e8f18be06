/*
 * Describes one community as parsed by Gson, with SerializedName annotations mapping the server
 * keys and fromJson building an instance from a JSON string. Equality and hashing use only the
 * nickname. Instances created with just an id therefore throw NullPointerException when compared
 * or hashed. The type also supplies an "@nickname" tag for Taggable and a nickname-based link for
 * Shareable. The region is stored as a code but read back as a country display name.
 */
package sg.landevik.core.community;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import sg.landevik.core.AbstractEntity;
import sg.landevik.core.Shareable;
import sg.landevik.core.Taggable;
import sg.landevik.core.member.Fesser;

public class Community extends AbstractEntity implements Serializable, Taggable, Shareable {

    private int id;
    private String nickname;
    private String description;
    @SerializedName("created_at")
    private Date createdAt;
    private String region;
    @SerializedName("total_members")
    private int totalMembers;
    @SerializedName("total_moderators")
    private int totalModerators;
    @SerializedName("total_followers")
    private int totalFollowers;
    @SerializedName("full_name")
    private String fullName;
    @SerializedName("fess_score")
    private double fessScore;
    @SerializedName("is_followed")
    private boolean isFollowed;
    @SerializedName("is_authenticated")
    private boolean isAuthenticated;
    @SerializedName("is_moderated")
    private boolean isModerated;
    private List<String> domains;
    @Expose(serialize = false)
    private List<Fesser> followers;

    public Community() { }
    public Community(String nickname) {
        this.nickname = nickname;
    }
    /**
     * The Integer is unboxed, so passing null throws NullPointerException.
     */
    public Community(Integer id) {
        this.id = id;
    }
    public Community(Integer id, String nickname) {
        this.id = id;
        this.nickname = nickname;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public int getTotalMembers() {
        return totalMembers;
    }

    public void setTotalMembers(int totalMembers) {
        this.totalMembers = totalMembers;
    }

    public int getTotalModerators() {
        return totalModerators;
    }

    public void setTotalModerators(int totalModerators) {
        this.totalModerators = totalModerators;
    }

    public int getTotalFollowers() {
        return totalFollowers;
    }

    public void setTotalFollowers(int totalFollowers) {
        this.totalFollowers = totalFollowers;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public List<String> getDomains() {
        // Lazily creates an empty list so callers never receive null. The stored list itself is
        // returned, so adding to it changes this community.
        if (domains == null) {
            domains = new ArrayList<>();
        }
        return domains;
    }

    public void setDomains(List<String> domains) {
        this.domains = domains;
    }

    public List<Fesser> getFollowers() {
        return followers;
    }

    public void setFollowers(List<Fesser> followers) {
        this.followers = followers;
    }

    public double getFessScore() {
        return fessScore;
    }

    public void setFessScore(double fessScore) {
        this.fessScore = fessScore;
    }

    public boolean isFollowed() {
        return isFollowed;
    }

    public void setFollowed(boolean isFollowed) {
        this.isFollowed = isFollowed;
    }

    public boolean isAuthenticated() {
        return isAuthenticated;
    }

    public void setAuthenticated(boolean isAuthenticated) {
        this.isAuthenticated = isAuthenticated;
    }

    public boolean isModerated() {
        return isModerated;
    }

    public void setModerated(boolean isModerated) {
        this.isModerated = isModerated;
    }

    /**
     * Uses the gson instance inherited from AbstractEntity.
     */
    public static Community fromJson(String json) {
        return gson.fromJson(json, Community.class);
    }

    @Override
    public String getShareUrl() {
        // Appends the nickname without URL encoding to a fixed communities base address. A null
        // nickname yields the text "null".
        return "https://confessions.example/communities/" + nickname;
    }

    @Override
    public String toString() {
        // Leaves out region, createdAt, fessScore, isModerated and followers.
        return "Community{" +
                "id=" + id +
                ", nickname='" + nickname + '\'' +
                ", description='" + description + '\'' +
                ", domains='" + domains + '\'' +
                ", totalMembers=" + totalMembers +
                ", totalModerators=" + totalModerators +
                ", totalFollowers=" + totalFollowers +
                ", fullName=" + fullName +
                ", isFollowed=" + isFollowed +
                ", isAuthenticated=" + isAuthenticated +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Community community = (Community) o;

        // The comparison is case-sensitive and ignores id, so two objects with the same id but
        // different nicknames are unequal.
        if (!nickname.equals(community.nickname)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return nickname.hashCode();
    }

    @Override
    public String getTag() {
        // For nickname "abc" the tag is "@abc".
        return "@" + getNickname();
    }

    public String getRegion() {
        // The region is treated as an ISO country code and shown in the device's default locale.
        // For example, "FR" reads "France" under an English locale. The raw value is returned when
        // the display name comes back empty, as it does for an empty code.
        if (region != null) {
            final Locale loc = new Locale("", region);
            String displayCountry = loc.getDisplayCountry();
            if (displayCountry.isEmpty()) {
                displayCountry = region;
            }
            return displayCountry;
        }
        return null;
    }

    public void setRegion(String region) {
        this.region = region;
    }
}
