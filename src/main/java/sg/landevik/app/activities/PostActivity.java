package sg.landevik.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import sg.landevik.app.R;
import sg.landevik.app.fragments.PostDisplayFragment;
import sg.landevik.core.Callback;
import sg.landevik.core.post.Post;
import sg.landevik.core.post.PostAPI;
import sg.landevik.core.post.PostStore;

/**
 * Full-screen posts, one page each. It opens either one post by "post_id" (optionally at the
 * comment "comment_id"), or a list's posts by "post_ids" (PostStore keys) at the list position
 * "post_position". On close it returns the post on screen and the keys, as DisplayActivity does.
 */
public class PostActivity extends BaseActivity {

    private final List<Post> mPosts = new ArrayList<Post>();
    private ViewPager mPager;
    private long mCommentId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);
        enableSwipeToDismiss();

        mPager = (ViewPager) findViewById(R.id.post_pager);
        mPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return mCommentId != 0 ? PostDisplayFragment.newInstance(mPosts.get(position), mCommentId)
                        : PostDisplayFragment.newInstance(mPosts.get(position));
            }

            @Override
            public int getCount() {
                return mPosts.size();
            }
        });

        if (getIntent().hasExtra("post_id")) {
            mCommentId = getIntent().getLongExtra("comment_id", 0);
            PostAPI.getInstance().getPost(getIntent().getStringExtra("post_id"), new Callback<Post>(this) {
                @Override
                public void success(Post post, JSONObject response) {
                    mPosts.add(post);
                    mPager.getAdapter().notifyDataSetChanged();
                }

                @Override
                public void failure(String error) {
                    super.failure(error);
                    finish();
                }

                @Override
                public boolean showLoading() {
                    return true;
                }
            });
        } else {
            mPosts.addAll(PostStore.get(getIntent().getStringArrayExtra("post_ids")));
            mPager.getAdapter().notifyDataSetChanged();
            // The position counts the list's header row, as in BookmarksActivity.
            mPager.setCurrentItem(getIntent().getIntExtra("post_position", 1) - 1);
        }
    }

    @Override
    public void finish() {
        if (!mPosts.isEmpty()) {
            String[] keys = new String[mPosts.size()];
            for (int i = 0; i < keys.length; i++) {
                keys[i] = mPosts.get(i).getKey();
            }
            // PostStore holds the latest state of each post, including changes made here.
            setResult(RESULT_OK, new Intent()
                    .putExtra("post", gson.toJson(PostStore.get(keys[mPager.getCurrentItem()])))
                    .putExtra("post_ids", keys));
        }
        super.finish();
    }
}
