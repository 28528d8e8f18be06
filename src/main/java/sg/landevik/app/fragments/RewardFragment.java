/*
 * Lists the rewards returned by the API and offers two actions for rewards that carry a referral
 * code: copying an invitation link or inviting friends. The fetch starts in onCreate with the
 * context stored by newInstance. Its callback fills the ListView found in onCreateView, and if the
 * view is gone by then the result is dropped.
 */
package sg.landevik.app.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import sg.landevik.app.R;
import sg.landevik.app.activities.StoreActivity;
import sg.landevik.core.Callback;
import sg.landevik.core.Core;
import sg.landevik.core.member.Reward;

public class RewardFragment extends BaseFragment {
	private Context mContext;
	private RewardsAdapter mAdapter;
	private ListView mList;



	/**
	 * The stored context is the one the fetch callback is built with, so a fragment created
	 * without this factory passes a null context to that callback.
	 */
	public static RewardFragment newInstance(Context context){
		RewardFragment fragment = new RewardFragment();
		fragment.mContext = context;
		return fragment;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fetch();
    }

	/**
	 * Requires the hosting activity to be a StoreActivity; any other host fails the cast.
	 */
	protected void inviteFriends(String referralCode) {
		((StoreActivity) getActivity()).inviteFriends(referralCode);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_reward, container, false);

		mList = (ListView) rootView.findViewById(R.id.list);

		return rootView;
	}

	private void fetch(){
		Core.getInstance().getFesserAPI().geyMyRewards(new Callback<List<Reward>>(mContext) {
			@Override
			public boolean showLoading() {
				return true;
			}
			@Override

			public void success(List<Reward> rewards, JSONObject response) {
				// The request may finish before onCreateView or after the view is destroyed, and
				// with no view the result is discarded.
				View view = getView();
				if (view == null) return;

				// The rewards are copied into a new list owned by the adapter. An empty result
				// shows the error container with a fixed message.
				mAdapter = new RewardsAdapter(view.getContext(), new ArrayList<>(rewards));
				mList.setAdapter(mAdapter);
				if (mAdapter.getCount() == 0) {
					view.findViewById(R.id.error_container).setVisibility(View.VISIBLE);
					((TextView)view.findViewById(R.id.error_message)).setText("Oops, there seem to be none.");
				}
			}
		});
	}

	class RewardsAdapter extends ArrayAdapter<Reward> {
		private final List<Reward> rewards;
		private final Context mContext;

		public RewardsAdapter(Context context, List<Reward> entities) {
			super(context, R.layout.layout_reward_item, entities);
			this.rewards = entities;
			mContext = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			// View-holder reuse: a fresh holder is filled on inflation and stored as the tag,
			// otherwise the stored one is read back. Listeners and the action row's visibility are
			// set on every bind because a recycled row may carry another reward's state.
			ViewHolder holder = new ViewHolder();

			LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.layout_reward_item, viewGroup, false);

				holder.rewardImage = (ImageView)convertView.findViewById(R.id.reward_image);
				holder.rewardTitle = (TextView)convertView.findViewById(R.id.reward_title);
				holder.rewardDesciption = (TextView)convertView.findViewById(R.id.reward_description);

				holder.actionButtons = (ViewGroup)convertView.findViewById(R.id.reward_action_buttons);
				holder.positiveButton = (Button)convertView.findViewById(R.id.reward_positive_button);
				holder.negativeButton = (Button)convertView.findViewById(R.id.reward_negative_button);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final Reward reward = getItem(position);
			holder.rewardTitle.setText(reward.getTitle());
			holder.rewardDesciption.setText(reward.getDescription());

			final String referralCode = reward.getReferralCode();
			// Only rewards with a referral code show the two action buttons. The negative one
			// invites friends and the positive one copies an invitation link.
			if(referralCode != null){
				holder.actionButtons.setVisibility(View.VISIBLE);
				holder.negativeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						inviteFriends(reward.getReferralCode());
					}
				});

				holder.positiveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ClipboardManager clipboard = (ClipboardManager) v.getContext()
								.getSystemService(Context.CLIPBOARD_SERVICE);
						// The link is built by Core.getWebUrl from the invitation path and the
						// referral code; the clip label is fixed text.
						ClipData clip = ClipData.newPlainText("Landevik Referral Link",
								Core.getWebUrl("invitation", referralCode));
						clipboard.setPrimaryClip(clip);
						Toast.makeText(v.getContext(), "Referral Link copied", Toast.LENGTH_SHORT).show();
					}
				});
			} else {
				holder.actionButtons.setVisibility(View.GONE);
			}

			return convertView;
		}

		class ViewHolder {
			public ImageView rewardImage;
			public TextView rewardTitle;
			public TextView rewardDesciption;
			public ViewGroup actionButtons;
			public Button positiveButton;
			public Button negativeButton;
		}


	}

}
