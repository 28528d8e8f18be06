/*
 * Base page of the explorer canvas: it holds a page's title, kind and feed adapter, and supplies
 * three post callbacks that subclasses hand to their API requests. The first-load callback builds
 * a FeedListAdapter from the returned posts. The load-more and load-new callbacks pass posts into
 * the existing adapter, so they need a successful first load before them. Each callback reports
 * start, success and failure to the parent fragment cast to ExplorerCanvasFragment, and skips that
 * report when there is no parent. Loading state comes from the two RequestHandle fields that
 * subclasses fill when they start requests.
 */
package sg.landevik.app.fragments.canvas.content;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.loopj.android.http.RequestHandle;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.json.JSONObject;

import sg.landevik.app.R;
import sg.landevik.app.activities.DisplayActivity;
import sg.landevik.app.activities.MainActivity;
import sg.landevik.app.adapters.feed.FeedListAdapter;
import sg.landevik.app.fragments.BaseFragment;
import sg.landevik.core.Callback;
import sg.landevik.core.post.Post;

public class CanvasBaseItemFragment extends BaseFragment implements FeedListAdapter.PostLoader {
  public enum CanvasItemType {
    TOPIC, COMMUNITY, FESSER, OTHER
  }
  private String mTitleText;
  private boolean mTitleBold;
  private int mTitleColor = R.color.white;
  protected CanvasItemType type = CanvasItemType.OTHER;
  protected FeedListAdapter mFeedAdapter;
  protected boolean mLoadingFeedFailed;
  /**
   * Set only in onCreateView; dismiss and display need it, and subclasses inflate their own
   * layouts into it.
   */
  protected ViewGroup mContentContainer;
  protected RequestHandle feedLoadingHandle;
  protected RequestHandle itemLoadingHandle;

  public void dismiss() {
    mContentContainer.setVisibility(View.GONE);
  }

  public void display() {
    mContentContainer.setVisibility(View.VISIBLE);
  }

  public void refresh() {
  }

  public CanvasItemType getType() {
    return type;
  }

  public void setType(CanvasItemType type) {
    this.type = type;
  }

  public FeedListAdapter getFeedAdapter() {
    return mFeedAdapter;
  }

  /**
   * Passing the adapter already held keeps it registered; passing null unregisters the old adapter
   * and clears the field.
   */
  public void setFeedAdapter(FeedListAdapter mFeedAdapter) {
    // A replaced adapter takes no more post events.
    if (this.mFeedAdapter != null && this.mFeedAdapter != mFeedAdapter) {
      EventBus.getDefault().unregister(this.mFeedAdapter);
    }
    this.mFeedAdapter = mFeedAdapter;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    mContentContainer = (ViewGroup) inflater.inflate(R.layout.fragment_canvas_item, container, false);
    return mContentContainer;
  }

  public String getTitle() {
    return mTitleText;
  }

  public boolean isTitleBold() {
    return mTitleBold;
  }

  public int getTitleColorRes() {
    return mTitleColor;
  }

  public void setTitle(String title, boolean bold) {
    this.mTitleText = title;
    this.mTitleBold = bold;
  }

  public void setTitleColor(int color) {
    this.mTitleColor = color;
  }

  public void setTitle(String title) {
    this.mTitleText = title;
    this.mTitleBold = false;
  }

  /**
   * Counts only the first load: once an adapter exists, later more or new requests stored in
   * feedLoadingHandle leave this false.
   */
  public boolean isLoadingFeed() {
    return mFeedAdapter == null &&
        feedLoadingHandle != null && !feedLoadingHandle.isFinished();
  }

  public boolean isLoadingItem() {
    return itemLoadingHandle != null && !itemLoadingHandle.isFinished();
  }

  public boolean isLoadingFeedFailed() {
    return mLoadingFeedFailed;
  }

  public boolean isFeedEmpty() {
    return mFeedAdapter != null && mFeedAdapter.getCount() == 0;
  }

  /**
   * The flag is only set here and nothing in this code resets it, so it stays true even after a
   * later load succeeds.
   */
  protected void loadingFeedFailed() {
    mLoadingFeedFailed = true;
    if (getCanvas() != null) {
      getCanvas().onLoadPageFeedLoadFailed(this);
    }
  }

  /**
   * Null when the fragment is not nested; a parent of any other type throws ClassCastException at
   * the cast.
   */
  protected ExplorerCanvasFragment getCanvas() {
    return (ExplorerCanvasFragment) getParentFragment();
  }

  /**
   * True only while a DisplayActivity host reports dragging; any other host, or none, gives false.
   */
  protected boolean isDimissing() {
    return getActivity() instanceof DisplayActivity ?
        ((DisplayActivity) getActivity()).isDragging() : false;
  }

  protected Callback<List<Post>> feedLoadingCallback = new Callback<List<Post>>() {
    @Override
    public void onStart() {
      if (getCanvas() != null) {
        getCanvas().onLoadPageFeed(CanvasBaseItemFragment.this);
      }
    }

    @Override
    public void success(List<Post> posts, JSONObject responseObject) {
      // Each success builds a new adapter, so a repeated first load replaces the old one and
      // setFeedAdapter unregisters it; the canvas is told anyNew is false.
      setFeedAdapter(new FeedListAdapter(MainActivity.getInstance(), mTitleText, posts, CanvasBaseItemFragment.this));
      if (getCanvas() != null) {
        getCanvas().onPageFeedLoaded(CanvasBaseItemFragment.this, false);
      }
    }

    @Override
    public void failure(String error) {
      loadingFeedFailed();
    }
  };

  /**
   * getInstance is read once, when the fragment object is created, and this is the only callback
   * here that overrides showLoading and indicatorPosition.
   */
  protected Callback<List<Post>> feedLoadMoreCallback = new Callback<List<Post>>(MainActivity.getInstance()) {
    @Override
    public void onStart() {
      super.onStart();
      if (getCanvas() != null) {
        getCanvas().onLoadPageFeedMore(CanvasBaseItemFragment.this);
      }
    }

    @Override
    public void success(List<Post> posts, JSONObject responseObject) {
      // Needs an adapter from an earlier feedLoadingCallback success; with none this throws
      // NullPointerException.
      getFeedAdapter().oldPostsLoaded(posts);
      if (getCanvas() != null) {
        getCanvas().onPageFeedMoreLoaded(CanvasBaseItemFragment.this);
      }
    }

    @Override
    public boolean showLoading() {
      return true;
    }

    @Override
    public int indicatorPosition() {
      return Gravity.TOP;
    }

    @Override
    public void failure(String error) {
      if (getCanvas() != null) {
        getCanvas().onLoadPageFeedMoreFailed(CanvasBaseItemFragment.this);
      }
    }
  };

  protected Callback<List<Post>> feedLoadNewCallback = new Callback<List<Post>>() {
    @Override
    public void onStart() {
      if (getCanvas() != null) {
        getCanvas().onLoadPageFeedNew(CanvasBaseItemFragment.this);
      }
    }

    @Override
    public void success(List<Post> posts, JSONObject responseObject) {
      // Passes posts.size() to the canvas, so a response of three posts reports countNew 3.
      getFeedAdapter().newPostsLoaded(posts);
      if (getCanvas() != null) {
        getCanvas().onPageFeedNewLoaded(CanvasBaseItemFragment.this, posts.size());
      }
    }

    @Override
    public void failure(String error) {
      if (getCanvas() != null) {
        getCanvas().onLoadPageFeedNewFailed(CanvasBaseItemFragment.this);
      }
    }
  };

  /**
   * Paging is off by default: false tells the caller no request was started.
   */
  @Override
  public boolean loadMore(String postId, boolean before) {
    return false;
  }

  public void composePost() {

  }

  @Override
  public void onStop() {
    super.onPause();
    if (mFeedAdapter != null) {
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Nor does the adapter of a page that is gone.
    if (mFeedAdapter != null) {
      EventBus.getDefault().unregister(mFeedAdapter);
    }
  }

  @Override
  public void onResume() {
    super.onPause();
    if (mFeedAdapter != null) {
    }
  }
}
