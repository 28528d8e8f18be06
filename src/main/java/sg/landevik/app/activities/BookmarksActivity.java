/*
 * Lists the user's bookmarked posts and keeps the list in step with edits made elsewhere. The
 * adapter exists only after getMyBookmarks succeeds, and every method that touches it runs after
 * that or checks for null first. Tapping a row opens PostActivity; its result stores the edited
 * post ids and a scroll target, and the following onResume, which Android runs after
 * onActivityResult, reloads those posts from PostStore, drops any no longer saved and scrolls
 * back. Bookmark and unbookmark events add or remove rows in the meantime.
 */
package sg.landevik.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

import de.greenrobot.event.EventBus;

import sg.landevik.app.R;
import sg.landevik.app.adapters.feed.FeedListAdapter;
import sg.landevik.app.widget.list.AsyncListView;
import sg.landevik.core.Callback;
import sg.landevik.core.post.Post;
import sg.landevik.core.post.PostAPI;
import sg.landevik.core.post.PostStore;
import sg.landevik.core.util.events.PostEvent;

public class BookmarksActivity extends BaseActivity implements FeedListAdapter.PostLoader {

	private AsyncListView    mList;
	private FeedListAdapter  mAdapter;
	/**
	 * Blocks a second launch from a repeated tap until the result comes back.
	 */
	private boolean          mEnteredFullScreen;
	/**
	 * Non-null only between onActivityResult and the next onResume.
	 */
	private String[]         editedPostIds;
	/**
	 * Scroll target used by onResume, set on a tap and again from the returned post.
	 */
	private int              mSelectedPostIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bookmarks);
		
		mList = (AsyncListView) findViewById(R.id.list);
		// The header row that the positions here, FeedListAdapter.refreshItem and PostActivity count.
		mList.addHeaderView(new View(this), null, false);
		PostAPI.getInstance().getMyBookmarks(new Callback<List<Post>>(this, true){
			
			@Override
			public boolean showLoading() {
				return true;
			}
			
			@Override
			public void success(List<Post> t, JSONObject response) {
				mAdapter = new FeedListAdapter(BookmarksActivity.this, "Bookmarks",t,BookmarksActivity.this);
				mList.setAdapter(mAdapter);
				noBookmarksMessage();
			}
		});

		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (!mEnteredFullScreen) {
					// The header is position 0, so tapping the first post gives position 1 and
					// index 0.
					mSelectedPostIndex = position - 1;
					mEnteredFullScreen = true;
					// Request code 0; the result arrives in onActivityResult, which clears
					// mEnteredFullScreen.
					BookmarksActivity.this.startActivityForResult(new Intent(MainActivity.getInstance(), PostActivity.class)
					.putExtra("post_position", position)
					.putExtra("post_ids", mAdapter.getIds()), 0);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (editedPostIds != null) {
			// Edited posts are re-read from PostStore by id to pick up changes made in
			// PostActivity.
			List<Post> posts = PostStore.get(editedPostIds);
			for (Post post : posts) {
				// Posts no longer saved are dropped and the index is clamped to the last row, e.g.
				// 5 rows at index 4 become 4 rows, and min(4, 3) gives 3.
				if (!post.isSaved()) {
					mAdapter.getItems().remove(post);
					mSelectedPostIndex = Math.min(mSelectedPostIndex, mAdapter.getCount() - 1);
				} else {
					mAdapter.setItem(mAdapter.getItems().indexOf(post), PostStore.get(post.getKey()));
				}
			}
			mAdapter.notifyDataSetChanged();
			
			mList.smoothScrollToPosition(mSelectedPostIndex);
			// Cleared so that later resumes leave the list alone.
			editedPostIds = null;
		}
	}

	@Override
	public boolean loadMore(String postID, boolean isFavorite) {
		// Bookmarks load in one request, and this always answers false.
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The list's adapter takes no more post events once the screen is gone.
		if (mAdapter != null) {
			EventBus.getDefault().unregister(mAdapter);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cleared for every result, including a cancel with no data, so taps work again.
		mEnteredFullScreen = false;
		// Without both extras editedPostIds stays null and the next onResume changes nothing.
		if (data != null && data.hasExtra("post") && data.hasExtra("post_ids")) {
			String postJson = data.getExtras().getString("post", null);
			if (postJson != null) {
				Post post = Post.fromJson(postJson);
				int index = mAdapter.getItems().indexOf(post);
				if (index != -1) {
					// Adds one for the header row, e.g. adapter index 2 becomes list position 3.
					mSelectedPostIndex = index + 1;
				}
			}
			editedPostIds = data.getStringArrayExtra("post_ids");
		}
	}

	/**
	 * Delivered through the EventBus registration in BaseActivity. New bookmarks go to the top,
	 * and duplicates are ignored. Until the list has loaded, the load brings them.
	 */
	public void onEvent(PostEvent event) {
		if (mAdapter == null) {
			return;
		}
		if (event.type == PostEvent.Type.UNBOOKMARK) {
			if (mAdapter.getItems().contains(event.post)) {
				mAdapter.getItems().remove(event.post);
				noBookmarksMessage();
				mAdapter.notifyDataSetChanged();
			}
		} else if (event.type == PostEvent.Type.BOOKMARK && !mAdapter.getItems().contains(event.post)) {
			mAdapter.getItems().add(0, event.post);
			noBookmarksMessage();
			mAdapter.notifyDataSetChanged();
		}

	}

	private void noBookmarksMessage() {
		// Called after each change: an empty list shows the error container and any other count
		// hides it.
		if (mAdapter.getItems().size() == 0) {
			findViewById(R.id.error_container).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.error_message)).setText("No bookmarks... \nStart making some.");
		} else {
			findViewById(R.id.error_container).setVisibility(View.GONE);
		}
	}

}
