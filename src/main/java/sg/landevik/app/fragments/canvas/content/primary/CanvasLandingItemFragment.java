/*
 * The landing page: it fetches the user's own feed through PostAPI and shows a search field above
 * it. The first request starts in onCreate only when newInstance was asked for it. Later requests
 * come through loadMore, which picks one of the inherited callbacks by its arguments. Picking a
 * search suggestion opens the matching community, profile or topic.
 */
package sg.landevik.app.fragments.canvas.content.primary;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import sg.landevik.app.R;
import sg.landevik.app.adapters.SearchAdapter;
import sg.landevik.app.fragments.canvas.content.CanvasBaseItemFragment;
import sg.landevik.app.fragments.canvas.content.ExplorerCanvasFragment;
import sg.landevik.app.widget.text.autocomplete.TagInputFilter;
import sg.landevik.core.community.Community;
import sg.landevik.core.member.Fesser;
import sg.landevik.core.member.FesserAPI;
import sg.landevik.core.post.PostAPI;
import sg.landevik.core.topic.Topic;

public class CanvasLandingItemFragment extends CanvasBaseItemFragment {
  /**
   * Set only by newInstance; an instance made through the empty constructor keeps false and starts
   * no request in onCreate.
   */
  private boolean loadFeed;

  public CanvasLandingItemFragment() {
  }

  public static CanvasLandingItemFragment newInstance(ExplorerCanvasFragment canvas, boolean loadFeed) {
    CanvasLandingItemFragment fragment = new CanvasLandingItemFragment();
    fragment.setTargetFragment(canvas, 0);
    fragment.setTitle("landevik", true);
    fragment.loadFeed = loadFeed;
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (loadFeed) {
      feedLoadingHandle = PostAPI.getInstance().getMyFeed(feedLoadingCallback);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view = super.onCreateView(inflater, container, savedInstanceState);
    inflater.inflate(R.layout.fragment_canvas_landing_item, mContentContainer, true);
    final AutoCompleteTextView search = (AutoCompleteTextView) view.findViewById(R.id.home_search);
    // Suggestions appear from the second typed character.
    search.setThreshold(2);
    search.setAdapter(new SearchAdapter(getActivity(), FesserAPI.SearchType.ALL));
    search.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        // The result is dispatched by its runtime type; an item of any other type only clears the
        // field.
        Object item = search.getAdapter().getItem(pos);
        if (item instanceof Community) {
          ExplorerCanvasFragment.showCommunity((Community)item);
        } else if (item instanceof Fesser) {
          ExplorerCanvasFragment.showProfile((Fesser) item);
        } else if (item instanceof Topic) {
          ExplorerCanvasFragment.showTopic((Topic) item);
        }
        search.setText(null);
      }
    });
    search.setFilters(new InputFilter[] { new TagInputFilter("#,@")});
    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public boolean loadMore(String postId, boolean before) {
    // A null postId restarts the feed and builds a new adapter. Otherwise before chooses the
    // callback: true routes the response to feedLoadMoreCallback, which calls oldPostsLoaded, and
    // false routes it to feedLoadNewCallback, which calls newPostsLoaded.
    if (postId == null) {
      feedLoadingHandle = PostAPI.getInstance().getMyFeed(feedLoadingCallback);
    } else {
      feedLoadingHandle = PostAPI.getInstance().getMyFeedMore(postId, before, before ? feedLoadMoreCallback : feedLoadNewCallback);
    }
    // Always true, since every branch starts a request.
    return true;
  }

  @Override
  public void composePost() {
    // Unlike the callbacks, this does not check for a missing parent canvas.
    getCanvas().createPost();
  }
}
