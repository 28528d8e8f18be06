package sg.landevik.core.member;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;

import java.util.List;

import sg.landevik.core.AbstractEntity;

/**
 * A reward offered to the user. One that carries a referral code can be shared as an invitation.
 */
public class Reward extends AbstractEntity {
    private String title;
    private String description;
    @SerializedName("referral_code")
    private String referralCode;

    public static List<Reward> fromJson(JSONArray rewards) {
        return gson.fromJson(rewards.toString(), new TypeToken<List<Reward>>() {}.getType());
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getReferralCode() {
        return referralCode;
    }
}
