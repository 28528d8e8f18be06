/*
 * The trending page: one FesserAPI trending request returns posts, users, topics and communities,
 * which fill both a post list and three card sliders. The request starts in onCreate, before any
 * view exists, so when the data comes first, card building waits through needRefreshCards until
 * onViewCreated. Posts go into PostStore and then into the feed adapter, which is created on the
 * first response and refilled on later ones. Progress is reported to the parent canvas with the
 * feed-more events, and reloads come only from loadMore.
 */
package sg.landevik.app.fragments.canvas.content.primary;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import sg.landevik.app.LandevikApplication;
import sg.landevik.app.R;
import sg.landevik.app.activities.MainActivity;
import sg.landevik.app.adapters.feed.FeedListAdapter;
import sg.landevik.app.fragments.canvas.content.CanvasBaseItemFragment;
import sg.landevik.app.fragments.canvas.content.ExplorerCanvasFragment;
import sg.landevik.app.widget.card.CardScrollView;
import sg.landevik.app.widget.text.LandevikTextView;
import sg.landevik.core.Callback;
import sg.landevik.core.Core;
import sg.landevik.core.community.Community;
import sg.landevik.core.member.Fesser;
import sg.landevik.core.member.FesserAPI;
import sg.landevik.core.post.PostStore;
import sg.landevik.core.topic.Topic;

public class CanvasTrendingItemFragment extends CanvasBaseItemFragment {
  /**
   * Latest response, null until the first success; updateCards reads it, so cards can only be
   * built after that.
   */
  private FesserAPI.Trending trending;

  private CardScrollView trendingTopicsSlider;
  private CardScrollView trendingCommunitiesSlider;
  private CardScrollView trendingUsersSlider;

  /**
   * Set when data arrives with no view; read in onViewCreated.
   */
  private boolean needRefreshCards;

  public CanvasTrendingItemFragment() {
  }

  public static CanvasTrendingItemFragment newInstance(ExplorerCanvasFragment canvas) {
    CanvasTrendingItemFragment fragment = new CanvasTrendingItemFragment();
    fragment.setTargetFragment(canvas, 0);
    fragment.setTitle(LandevikApplication.getInstance().getResources().getString(R.string.trending), true);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    load();
  }

  private void load() {
    Core.getInstance().getFesserAPI().getTrending(new Callback<FesserAPI.Trending>() {
      @Override
      public void onStart() {
        super.onStart();
        if (getCanvas() != null) {
          getCanvas().onLoadPageFeedMore(CanvasTrendingItemFragment.this);
        }
      }

      @Override
      public void success(FesserAPI.Trending t, JSONObject responseObject) {
        trending = t;
        PostStore.store(trending.getPosts());
        // The first response creates the adapter. Later reloads replace its posts with the new
        // ranking through newPostsLoaded.
        if (getFeedAdapter() == null) {
          setFeedAdapter(new FeedListAdapter(MainActivity.getInstance(), getTitle(), trending.getPosts(), CanvasTrendingItemFragment.this));
        } else {
          // Emptying getItems and notifying first means no post of the earlier ranking remains
          // once newPostsLoaded adds the new list.
          getFeedAdapter().getItems().clear();
          getFeedAdapter().notifyDataSetChanged();
          getFeedAdapter().newPostsLoaded(trending.getPosts());
        }
        // Runs after the adapter update, so cards and posts come from the same response.
        updateSlider();
        if (getCanvas() != null) {
          // Trending loads use the feed-more events, not the first-feed ones, so a failure here
          // never sets mLoadingFeedFailed.
          getCanvas().onPageFeedMoreLoaded(CanvasTrendingItemFragment.this);
        }
      }

      @Override
      public void failure(String error) {
        if (getCanvas() != null) {
          getCanvas().onLoadPageFeedMoreFailed(CanvasTrendingItemFragment.this);
        }
      }
    });
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view = super.onCreateView(inflater, container, savedInstanceState);
    inflater.inflate(R.layout.fragment_canvas_trending_item, mContentContainer, true);
    // The three sliders must be found here before updateCards runs, since it reads their page
    // counts.
    trendingTopicsSlider = (CardScrollView) view.findViewById(R.id.trending_topics_slider);
    trendingCommunitiesSlider = (CardScrollView) view.findViewById(R.id.trending_communities_slider);
    trendingUsersSlider = (CardScrollView) view.findViewById(R.id.trending_users_slider);
    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // onViewCreated follows onCreateView, so the sliders exist when deferred cards are built here.
    if (needRefreshCards) {
      updateCards();
    }
  }

  public void updateSlider() {
    // getView is null before onCreateView returns and after the view is destroyed; either way, the
    // cards wait for the next onViewCreated.
    if (getView() != null) {
      updateCards();
    } else {
      needRefreshCards = true;
    }
  }

  private void updateCards() {
    // Old cards are removed so a reload shows only the latest ranking.
    if (trendingCommunitiesSlider.getPageCount() > 0) {
      trendingCommunitiesSlider.removeAllPages();
    }
    if (trendingUsersSlider.getPageCount() > 0) {
      trendingUsersSlider.removeAllPages();
    }
    if (trendingTopicsSlider.getPageCount() > 0) {
      trendingTopicsSlider.removeAllPages();
    }
    // One card per item in response order, with the same layout for all three kinds; only the text
    // color differs.
    for (final Fesser t : trending.getUsers()) {
      final ViewGroup trendingCard = (ViewGroup) View.inflate(getActivity(), R.layout.layout_trending_item_card, null);
      ((LandevikTextView) trendingCard.findViewById(R.id.tv_trending_item_name)).setText(t.getTag());
      ((LandevikTextView) trendingCard.findViewById(R.id.tv_trending_item_name)).setTextColor(getResources().getColor(R.color.text_link_silver));
      trendingUsersSlider.addPage(trendingCard, false);
      // The card is inflated with a null root, so it has no layout params from its XML; the code
      // sets the height only after addPage.
      trendingCard.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
      trendingCard.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // t is final and captured, so each card opens its own user.
          ExplorerCanvasFragment.getInstance().showPage(t);
        }
      });
    }
    for (final Topic t : trending.getTopics()) {
      final ViewGroup trendingCard = (ViewGroup) View.inflate(getActivity(), R.layout.layout_trending_item_card, null);
      ((LandevikTextView) trendingCard.findViewById(R.id.tv_trending_item_name)).setText(t.getTag());
      ((LandevikTextView) trendingCard.findViewById(R.id.tv_trending_item_name)).setTextColor(getResources().getColor(R.color.text_link_belize));
      trendingTopicsSlider.addPage(trendingCard, false);
      trendingCard.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
      trendingCard.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ExplorerCanvasFragment.getInstance().showPage(t);
        }
      });
    }
    for (final Community t : trending.getCommunities()) {
      final ViewGroup trendingCard = (ViewGroup) View.inflate(getActivity(), R.layout.layout_trending_item_card, null);
      ((LandevikTextView) trendingCard.findViewById(R.id.tv_trending_item_name)).setText(t.getTag());
      ((LandevikTextView) trendingCard.findViewById(R.id.tv_trending_item_name)).setTextColor(getResources().getColor(R.color.text_link_turquoise));
      trendingCommunitiesSlider.addPage(trendingCard, false);
      trendingCard.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
      trendingCard.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ExplorerCanvasFragment.getInstance().showPage(t);
        }
      });
    }
  }

  @Override
  public void refresh() {
  }

  /**
   * postId is ignored: a request for newer posts reloads the whole ranking, while a request for
   * older posts, or any request during a DisplayActivity drag, starts nothing and returns false.
   * For example, loadMore("x", false) with no drag calls load() and returns true.
   */
  @Override
  public boolean loadMore(String postId, boolean before) {
    if (!before && !isDimissing()) {
      load();
      return true;
    } else {
      return false;
    }
  }

  @Override
  public void composePost() {
    // As on the landing page, this assumes a parent canvas.
    getCanvas().createPost();
  }
}
