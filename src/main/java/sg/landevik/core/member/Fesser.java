/*
 * Holds one user's profile, social flags, counts and related lists as read from JSON by Gson,
 * whose @SerializedName keys map snake_case names such as followers_count onto the fields. The two
 * static fromJson methods parse JSON, and most other methods read or write a single field. Three
 * getters create an empty list or FesserCommunities when their field is null, so callers can add
 * to the result without a null check. Identity rests on id alone, which equals and hashCode both
 * use, while the tag and share address are both built from the pseudonym.
 */
package sg.landevik.core.member;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

import sg.landevik.core.AbstractEntity;
import sg.landevik.core.Shareable;
import sg.landevik.core.Taggable;
import sg.landevik.core.community.FesserCommunities;
import sg.landevik.core.topic.Topic;

public class Fesser extends AbstractEntity implements Taggable, Shareable {
    private int id;
    private String pseudonym;
    private String email;
    private String password;
    @SerializedName("secret_token")
    private String secretToken;
    @SerializedName("verification_token")
    private String verificationToken;
    private boolean verified;
    private String shoutout;
    /**
     * The counts are kept as strings exactly as deserialized, so callers must parse them before
     * doing arithmetic.
     */
    @SerializedName("followers_count")
    private String followersCount;
    @SerializedName("followees_count")
    private String followeesCount;
    @SerializedName("posts_truth_count")
    private String postsTruthCount;
    @SerializedName("posts_false_count")
    private String postsFalseCount;
    @SerializedName("posts_refesses_count")
    private String postsRefessesCount;
    @SerializedName("last_activity_at")
    private Date lastActivityAt;
    @SerializedName("device_warning")
    private String deviceWarning;

    private AccountStatus status;

    private float fredits;

    private List<Fesser> blockedUsers;
    /**
     * These initializers run only through a constructor; an instance built another way, or given
     * null through a setter, can still hold null, which getTopics and getCommunities replace on
     * read.
     */
    private List<Topic> topics = new ArrayList<>();
    private List<Fesser> followings;

    @SerializedName("is_followed")
    private boolean followed;
    @SerializedName("is_following")
    private boolean following;
    @SerializedName("is_muted")
    private boolean muted;
    @SerializedName("is_blocked")
    private boolean blocked;
    private boolean referred;

    @SerializedName("referral_code")
    private String referralCode;

    private FesserCommunities communities = new FesserCommunities();
    private Gender gender;
    private String userName;

    /**
     * Leaves id at 0, so under equals any two instances built this way are equal whatever their
     * pseudonyms.
     */
    public Fesser(String pseudonym) {
        this.pseudonym = pseudonym;
    }

    public Fesser(int id) {
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public enum Gender {
        @SerializedName("m")
        MALE,
        @SerializedName("f")
        FEMALE,
        @SerializedName("i")
        UNDEFINED;

        @Override
        public String toString() {
            return this == FEMALE ? "f" : "m";
        }
        /**
         * Matches only the full word "female" in any case; any other text, including "f", gives
         * MALE, and null throws NullPointerException.
         */
        public static Gender fromString(String gender) {
            return gender.equalsIgnoreCase("FEMALE") ? FEMALE : MALE;
        }
    }

    /**
     * Accepts "male" or "female" in any case and treats null as MALE; any other text leaves the
     * current gender unchanged, for example null after a constructor.
     */
    public void setGender(String gender) {
        if (gender == null) {
            this.gender = Gender.MALE;
        } else if (gender.equalsIgnoreCase("male")) {
            this.gender = Gender.MALE;
        } else if (gender.equalsIgnoreCase("female")) {
            this.gender = Gender.FEMALE;
        }
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPseudonym() {
        return pseudonym;
    }

    public void setPseudonym(String pseudonym) {
        this.pseudonym = pseudonym;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public String getShoutout() {
        return shoutout;
    }

    public void setShoutout(String shoutout) {
        this.shoutout = shoutout;
    }

    public String getFollowersCount() {
        return followersCount;
    }

    public void setFollowersCount(String followersCount) {
        this.followersCount = followersCount;
    }

    public String getFolloweesCount() {
        return followeesCount;
    }

    public void setFolloweesCount(String followeesCount) {
        this.followeesCount = followeesCount;
    }

    public String getPostsTruthCount() {
        return postsTruthCount;
    }

    public void setPostsTruthCount(String postsTruthCount) {
        this.postsTruthCount = postsTruthCount;
    }

    public String getPostsFalseCount() {
        return postsFalseCount;
    }

    public void setPostsFalseCount(String postsFalseCount) {
        this.postsFalseCount = postsFalseCount;
    }

    public String getPostsRefessesCount() {
        return postsRefessesCount;
    }

    public void setPostsRefessesCount(String postsRefessesCount) {
        this.postsRefessesCount = postsRefessesCount;
    }

    public Date getLastActivityAt() {
        return lastActivityAt;
    }

    public void setLastActivityAt(Date lastActivityAt) {
        this.lastActivityAt = lastActivityAt;
    }

    /**
     * Reads and writes the type field declared outside this class, which toString also prints.
     */
    public String getFesserType() {
        return type;
    }

    public void setFesserType(String type) {
        this.type = type;
    }

    public String getSecretToken() {
        return secretToken;
    }

    public void setVerificationToken(String verificationToken) {
        this.verificationToken = verificationToken;
    }

    public String getVerificationToken() {
        return verificationToken;
    }

    public void setSecretToken(String secretToken) {
        this.secretToken = secretToken;
    }

    public List<Fesser> getBlockedUsers() {
        return blockedUsers;
    }

    public void setBlockedUsers(List<Fesser> blockedUsers) {
        this.blockedUsers = blockedUsers;
    }

    /**
     * Creates and stores an empty FesserCommunities on the first call that finds the field null,
     * so later calls return that same instance.
     */
    public FesserCommunities getCommunities() {
        if (communities == null) {
            communities = new FesserCommunities();
        }
        return communities;
    }

    public void setCommunities(FesserCommunities communities) {
        this.communities = communities;
    }

    public boolean isFollowed() {
        return followed;
    }

    public void setFollowed(boolean followed) {
        this.followed = followed;
    }

    public boolean isFollowing() {
        return following;
    }

    public void setFollowing(boolean following) {
        this.following = following;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public String getReferralCode() {
        return referralCode;
    }

    public void setReferralCode(String referralCode) {
        this.referralCode = referralCode;
    }

    public AccountStatus getStatus() {
        return status;
    }

    public void setStatus(AccountStatus status) {
        this.status = status;
    }

    public enum AccountStatus {
        @SerializedName("deactivated")
        DEACTIVATED,
        @SerializedName("banned")
        BANNED;

        @Override
        public String toString() {
            return this == DEACTIVATED ? "deactivated" : "banned";
        }
    }

    @Override
    public String toString() {
        return "Fesser{" +
                "id=" + id +
                ", type='" + type + '\'' +
                ", pseudonym='" + pseudonym + '\'' +
                ", email='" + email + '\'' +
                ", password='" + password + '\'' +
                ", secretToken='" + secretToken + '\'' +
                ", verified=" + verified +
                ", shoutout='" + shoutout + '\'' +
                ", followersCount='" + followersCount + '\'' +
                ", followeesCount='" + followeesCount + '\'' +
                ", postsTruthCount='" + postsTruthCount + '\'' +
                ", postsFalseCount='" + postsFalseCount + '\'' +
                ", postsRefessesCount='" + postsRefessesCount + '\'' +
                ", lastActivityAt=" + lastActivityAt +
                ", blockedUsers=" + blockedUsers +
                ", communities=" + communities +
                ", gender=" + gender +
                ", userName='" + userName + '\'' +
                '}';
    }

    /**
     * Same lazy pattern as getCommunities: a null list is replaced by a new empty ArrayList that
     * is kept for later calls.
     */
    public List<Topic> getTopics() {
        if (topics == null) {
            topics = new ArrayList<>();
        }
        return topics;
    }

    public void setTopics(List<Topic> topics) {
        this.topics = topics;
    }

    @Override
    public String getTag() {
        return "@" + getPseudonym();
    }

    /**
     * Appends the pseudonym to a fixed base address as is, without URL encoding, so characters
     * such as spaces pass through unchanged.
     */
    @Override
    public String getShareUrl() {
        return "https://app.example/fessers/" + pseudonym;
    }

    public boolean isReferred() {
        return referred;
    }

    public void setReferred(boolean referred) {
        this.referred = referred;
    }

    public float getFredits() {
        return fredits;
    }

    public void setFredits(float fredits) {
        this.fredits = fredits;
    }

    public void setFollowings(List<Fesser> followings) {
        this.followings = followings;
    }

    /**
     * Returns a kept empty list when the field is null, so anything added to the result stays on
     * this object.
     */
    public List<Fesser> getFollowings() {
        if (followings == null) {
            followings = new ArrayList<>();
        }
        return followings;
    }

    public String getDeviceWarning() {
        return deviceWarning;
    }

    public void setDeviceWarning(String deviceWarning) {
        this.deviceWarning = deviceWarning;
    }

    /**
     * Only id is compared, and getClass rather than instanceof is used, so a subclass instance
     * never equals a Fesser with the same id.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        Fesser fesser = (Fesser) obj;
        return id == fesser.id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    /**
     * The TypeToken subclass keeps List<Fesser> at runtime, which erasure would otherwise lose;
     * the JSONArray is turned back into text because Gson parses strings here, not org.json
     * objects.
     */
    public static List<Fesser> fromJson(JSONArray fessers) {
        TypeToken<List<Fesser>> token = new TypeToken<List<Fesser>>() {};
        return gson.fromJson(fessers.toString(), token.getType());
    }

    /**
     * Parses one JSON object into a Fesser; a JSON null gives null and malformed text throws
     * Gson's JsonSyntaxException.
     */
    public static Fesser fromJson(String json) {
        return gson.fromJson(json, Fesser.class);
    }
}
