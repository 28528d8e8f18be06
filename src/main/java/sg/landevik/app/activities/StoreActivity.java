package sg.landevik.app.activities;

import android.content.Intent;
import android.os.Bundle;

import sg.landevik.app.R;
import sg.landevik.app.fragments.RewardFragment;
import sg.landevik.core.Core;

/**
 * Hosts the rewards list and shares the referral link of a reward.
 */
public class StoreActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.store_container, RewardFragment.newInstance(this)).commit();
        }
    }

    /**
     * Shares the invitation link, the same one the reward's copy button copies.
     */
    public void inviteFriends(String referralCode) {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, Core.getWebUrl("invitation", referralCode));
        startActivity(Intent.createChooser(share, getString(R.string.store_invite_chooser)));
    }
}
