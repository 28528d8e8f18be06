/*
 * Binds a list of UserPostActivity items to rows that show a LIVE or BANNED status badge, refess,
 * comment and judgement counts, and the post content. Rows are recycled: a new view gets a
 * ViewHolder in its tag, and a reused view takes its holder back from the tag.
 */
package sg.landevik.app.adapters.post;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import sg.landevik.app.R;
import sg.landevik.core.post.UserPostActivity;

public class UserActivityAdapter extends ArrayAdapter<UserPostActivity> {

	private final List<UserPostActivity> activities;
	private final Context mContext;
	
	/**
	 * The same list is passed to ArrayAdapter and kept in the field, so getCount here and getItem
	 * in the superclass read one list.
	 */
	public UserActivityAdapter(Context context,	List<UserPostActivity> activities) {
		super(context, R.layout.layout_user_activity_item, activities);
		
		this.activities = activities;
		this.mContext = context;
	}
	
	@Override
	public int getCount() {
		return activities.size();
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		UserPostActivity item = getItem(i);
		ViewHolder holder;
		final LayoutInflater mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		if (view == null) {
			// Inflated against the parent with attachToRoot false, so the row gets the parent's
			// layout parameters without the inflater adding it to the parent.
			view = mInflater.inflate(R.layout.layout_user_activity_item, viewGroup, false);
			holder = new ViewHolder();
			
			view.setTag(holder);
			
			holder.status = (TextView) view.findViewById(R.id.post_activity_item_status);
			holder.commentCount = (TextView) view.findViewById(R.id.tv_activity_comments);
			holder.judgements = (TextView) view.findViewById(R.id.tv_activity_judgements);
			holder.refessCount = (TextView) view.findViewById(R.id.tv_activity_refesses);
			holder.message = (TextView) view.findViewById(R.id.tv_activity_content);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		// Both branches set the text and the background color, since a recycled view may still
		// show the previous item's status.
		if(item.isBanned()) {
			holder.status.setText("BANNED");
			holder.status.setBackgroundColor(mContext.getResources().getColor(R.color.alizarin));
		} else {
			holder.status.setText("LIVE");
			holder.status.setBackgroundColor(mContext.getResources().getColor(R.color.belize));
		}
		holder.refessCount.setText(String.valueOf(item.getRefesses()));
		holder.commentCount.setText(String.valueOf(item.getTotalComments()));
		holder.judgements.setText(String.valueOf(item.getJudgements()));
		holder.message.setText(item.getContent());
		
		return view;
	}

	class ViewHolder {

		public TextView status;
		public TextView commentCount;
		public TextView judgements;
		public TextView refessCount;
		public TextView message;
	}

}
