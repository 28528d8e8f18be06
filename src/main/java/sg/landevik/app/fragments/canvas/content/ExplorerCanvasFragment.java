package sg.landevik.app.fragments.canvas.content;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sg.landevik.app.LandevikApplication;
import sg.landevik.app.R;
import sg.landevik.app.activities.ComposeActivity;
import sg.landevik.app.activities.DisplayActivity;
import sg.landevik.app.activities.PostActivity;
import sg.landevik.app.adapters.feed.FeedListAdapter;
import sg.landevik.app.fragments.BaseFragment;
import sg.landevik.app.fragments.canvas.content.primary.CanvasLandingItemFragment;
import sg.landevik.app.fragments.canvas.content.primary.CanvasTrendingItemFragment;
import sg.landevik.core.Core;
import sg.landevik.core.Taggable;
import sg.landevik.core.community.Community;
import sg.landevik.core.member.Fesser;
import sg.landevik.core.member.FesserCanvas;
import sg.landevik.core.member.FesserSession;
import sg.landevik.core.post.Post;
import sg.landevik.core.topic.Topic;

/**
 * Pager of canvas pages, each a child fragment. The full canvas shows the home feed, trending and
 * one page per followed community or pinned topic in FesserCanvas order; in single-page mode
 * (DisplayActivity) it shows only the primary page. Below each page's card the canvas shows the
 * page's feed in the page's list (canvas_feed), whose one header row tells the load state. The
 * title strip has buttons for the drawer and for composing a post on the page shown.
 */
public class ExplorerCanvasFragment extends BaseFragment implements ExplorerCanvasItemCallback {
    private static final int REQUEST_COMPOSE = 1;

    /**
     * Created canvases, oldest first. The newest belongs to the screen in front.
     */
    private static final List<ExplorerCanvasFragment> sCanvases = new ArrayList<ExplorerCanvasFragment>();

    private List<CanvasBaseItemFragment> mPages = new ArrayList<CanvasBaseItemFragment>();
    /**
     * One entry per page: the community or topic of a followed page, the title for the others.
     */
    private List<Taggable> mItems = new ArrayList<Taggable>();
    private final Map<Fragment, Long> mPageIds = new HashMap<Fragment, Long>();
    private CanvasBaseItemFragment mLanding;
    private CanvasBaseItemFragment mTrending;
    private CanvasBaseItemFragment mPrimary;
    private boolean mSingle;
    private ViewPager mPager;
    private TextView mTitle;
    private PagesAdapter mAdapter;

    /**
     * The show methods need no live canvas, so a detached one serves while no main screen exists,
     * e.g. under a post opened from a link.
     */
    public static ExplorerCanvasFragment getInstance() {
        return sCanvases.isEmpty() ? new ExplorerCanvasFragment() : sCanvases.get(sCanvases.size() - 1);
    }

    /**
     * FesserCanvas rebuilds its list from the session's follows and pins, so the item is added
     * there as well, and the session is saved: the next start builds the canvas from it before
     * the user is refreshed, and saved positions of items it lacks are lost.
     */
    public static void addPage(Taggable item) {
        Fesser me = FesserSession.current().fesser();
        if (item instanceof Community && !me.getCommunities().getCommunitiesFollowed().contains(item)) {
            me.getCommunities().getCommunitiesFollowed().add((Community) item);
        } else if (item instanceof Topic && !me.getTopics().contains(item)) {
            me.getTopics().add((Topic) item);
        }
        FesserSession.current().saveUser();
        FesserCanvas.addItem(item);
        refreshCanvases();
    }

    public static void removePage(Taggable item) {
        Fesser me = FesserSession.current().fesser();
        me.getCommunities().getCommunitiesFollowed().remove(item);
        me.getTopics().remove(item);
        FesserSession.current().saveUser();
        FesserCanvas.removeItem(item);
        refreshCanvases();
    }

    private static void refreshCanvases() {
        for (ExplorerCanvasFragment canvas : sCanvases) {
            if (!canvas.mSingle) {
                canvas.refreshPages();
            }
        }
    }

    /**
     * By pseudonym, so the profile is loaded in full: a fesser taken from a post or a search lacks
     * the counts the profile card parses.
     */
    public static void showProfile(Fesser f) {
        display(DisplayActivity.EXTRA_FESSER_NAME, f.getPseudonym());
    }

    public static void showMyProfile() {
        showProfile(FesserSession.current().fesser());
    }

    public static void showCommunity(Community c) {
        display(DisplayActivity.EXTRA_COMMUNITY, Core.getInstance().getGson().toJson(c));
    }

    public static void showTopic(Topic t) {
        display(DisplayActivity.EXTRA_TOPIC, Core.getInstance().getGson().toJson(t));
    }

    /**
     * Any other Taggable, such as a mention, is looked up by its tag.
     */
    public void showPage(Taggable page) {
        if (page instanceof Fesser) {
            showProfile((Fesser) page);
        } else if (page instanceof Community) {
            showCommunity((Community) page);
        } else if (page instanceof Topic) {
            showTopic((Topic) page);
        } else {
            display(DisplayActivity.EXTRA_TAG_NAME, page.getTag());
        }
    }

    /**
     * Opens the page over the screen in front. With no screen in front it starts a task of its
     * own.
     */
    private static void display(String extra, String value) {
        Context from = LandevikApplication.getInstance().getCurrentActivity();
        Intent intent = new Intent(Core.context, DisplayActivity.class).putExtra(extra, value);
        if (from == null) {
            from = Core.context;
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        from.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sCanvases.add(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sCanvases.remove(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_explorer_canvas, container, false);
        mTitle = (TextView) view.findViewById(R.id.canvas_title);
        mPager = (ViewPager) view.findViewById(R.id.canvas_pager);
        mAdapter = new PagesAdapter();
        mPager.setAdapter(mAdapter);
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                refreshTitle();
                poll(isResumed());
            }
        });
        view.findViewById(R.id.canvas_compose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page decides the target: its community or topic, or none.
                if (current() != null) {
                    current().composePost();
                }
            }
        });
        // The drawer is MainActivity's; a single page has no use for it.
        view.findViewById(R.id.canvas_menu).setVisibility(mSingle ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.canvas_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DrawerLayout) getActivity().findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
            }
        });
        refreshPages();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        poll(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        poll(false);
    }

    /**
     * Builds the page list again. Pages whose item is still on the canvas are kept with their
     * loaded feeds; pages that left it are removed.
     */
    public void refreshPages() {
        List<CanvasBaseItemFragment> oldPages = mPages;
        List<Taggable> oldItems = mItems;
        mPages = new ArrayList<CanvasBaseItemFragment>();
        mItems = new ArrayList<Taggable>();
        if (mSingle) {
            if (mPrimary != null) {
                put(mPrimary, titleOf(mPrimary));
            }
        } else {
            if (mLanding == null) {
                mLanding = CanvasLandingItemFragment.newInstance(this, true);
                mTrending = CanvasTrendingItemFragment.newInstance(this);
            }
            put(mLanding, titleOf(mLanding));
            put(mTrending, titleOf(mTrending));
            for (Taggable item : FesserCanvas.loadItems()) {
                int old = oldItems.indexOf(item);
                put(old != -1 ? oldPages.get(old) : newPage(item), item);
            }
        }
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
            refreshTitle();
        }
        for (CanvasBaseItemFragment page : oldPages) {
            if (!mPages.contains(page)) {
                if (page.getFeedAdapter() != null) {
                    page.getFeedAdapter().stopPolling();
                }
                if (page.isAdded()) {
                    getChildFragmentManager().beginTransaction().remove(page).commitAllowingStateLoss();
                }
            }
        }
    }

    private void put(CanvasBaseItemFragment page, Taggable item) {
        mPages.add(page);
        mItems.add(item);
    }

    /**
     * FesserCanvas holds only followed communities and pinned topics.
     */
    private CanvasBaseItemFragment newPage(Taggable item) {
        if (item instanceof Community) {
            return CanvasItemFragment.newInstance((Community) item, this);
        }
        return CanvasItemFragment.newInstance((Topic) item, this);
    }

    private Taggable titleOf(final CanvasBaseItemFragment page) {
        return new Taggable() {
            @Override
            public String getTag() {
                return page.getTitle();
            }
        };
    }

    /**
     * The pages in canvas order, for the drawer's page list.
     */
    public ArrayList<Taggable> getPageItems() {
        return new ArrayList<Taggable>(mItems);
    }

    public void selectPage(int position) {
        mPager.setCurrentItem(position);
    }

    /**
     * The primary page is the only page of a single-page canvas.
     */
    public void setPrimaryPage(CanvasBaseItemFragment page) {
        mPrimary = page;
        mSingle = true;
    }

    public void setSinglePage(boolean single) {
        mSingle = single;
    }

    private CanvasBaseItemFragment current() {
        return mPager == null || mPages.isEmpty() ? null
                : mPages.get(Math.min(mPager.getCurrentItem(), mPages.size() - 1));
    }

    public void refreshTitle() {
        CanvasBaseItemFragment page = current();
        if (page != null) {
            mTitle.setText(page.getTitle());
            mTitle.setTypeface(null, page.isTitleBold() ? Typeface.BOLD : Typeface.NORMAL);
            mTitle.setTextColor(getResources().getColor(page.getTitleColorRes()));
        }
    }

    /**
     * Only the page on screen polls for newer posts, and only while the canvas is resumed.
     */
    private void poll(boolean active) {
        CanvasBaseItemFragment current = current();
        for (CanvasBaseItemFragment page : mPages) {
            FeedListAdapter feed = page.getFeedAdapter();
            if (feed != null && active && page == current) {
                feed.startPolling();
            } else if (feed != null) {
                feed.stopPolling();
            }
        }
    }

    private ListView feedList(CanvasBaseItemFragment page) {
        return page == null || page.getView() == null ? null : (ListView) page.getView().findViewById(R.id.canvas_feed);
    }

    /**
     * Row 0 of the list is the header, so the first post is at index 0 when the header is on
     * screen.
     */
    public Post getFirstVisiblePost() {
        CanvasBaseItemFragment page = current();
        ListView list = feedList(page);
        if (list == null || page.getFeedAdapter() == null || page.getFeedAdapter().getCount() == 0) {
            return null;
        }
        return page.getFeedAdapter().getItem(Math.max(list.getFirstVisiblePosition() - 1, 0));
    }

    /**
     * PostStore keys of the posts of the page on screen.
     */
    public String[] getPostIDs() {
        CanvasBaseItemFragment page = current();
        return page == null || page.getFeedAdapter() == null ? new String[0] : page.getFeedAdapter().getIds();
    }

    /**
     * Shows the page's feed in the list under its card. The list's header row tells the load
     * state, unless a note is given.
     */
    private void update(CanvasBaseItemFragment page, String note) {
        ListView list = feedList(page);
        if (list == null) {
            return;
        }
        // The header is kept in the list's tag, and the adapter on show in the header's tag.
        TextView header = list.getTag() != null ? (TextView) list.getTag() : setUpList(page, list);
        if (header.getTag() != page.getFeedAdapter()) {
            // Every first-page load builds a new adapter; the one it replaces stops polling.
            if (header.getTag() != null) {
                ((FeedListAdapter) header.getTag()).stopPolling();
            }
            header.setTag(page.getFeedAdapter());
            list.setAdapter(page.getFeedAdapter());
            poll(isResumed());
        }
        int state = page.isLoadingFeed() ? R.string.canvas_feed_loading
                : page.isFeedEmpty() ? R.string.canvas_feed_empty
                : page.getFeedAdapter() != null ? R.string.canvas_feed_refresh
                : page.isLoadingFeedFailed() ? R.string.canvas_feed_failed : 0;
        header.setText(note != null ? note : state != 0 ? getString(state) : null);
        header.setVisibility(header.length() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Adds the header row, the only one FeedListAdapter allows for. A tap on it fetches newer
     * posts (or the first page again after a failure); a tap on a post opens it among the page's
     * posts. Near the end of the list older posts are fetched, once for each length of the list.
     */
    private TextView setUpList(final CanvasBaseItemFragment page, ListView list) {
        TextView header = new TextView(getActivity());
        header.setGravity(Gravity.CENTER);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        header.setPadding(padding, padding, padding, padding);
        // Wrapped so that the row takes no height while the text is hidden.
        FrameLayout row = new FrameLayout(getActivity());
        row.addView(header);
        list.addHeaderView(row);
        list.setTag(header);
        list.setAdapter(null);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0 && page.getFeedAdapter() != null) {
                    page.getFeedAdapter().refresh();
                } else if (position == 0) {
                    fetchNewer(page);
                } else {
                    startActivity(new Intent(getActivity(), PostActivity.class)
                            .putExtra("post_position", position)
                            .putExtra("post_ids", page.getFeedAdapter().getIds()));
                }
            }
        });
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int mAskedAt;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                FeedListAdapter feed = page.getFeedAdapter();
                if (feed != null && total != mAskedAt && first + visible >= total - 3 && !feed.isLoading()) {
                    mAskedAt = total;
                    feed.fetchOlderPosts();
                }
            }
        });
        return header;
    }

    /**
     * Asks the page for the posts newer than its first one, or for its first page when it has none.
     */
    private void fetchNewer(CanvasBaseItemFragment page) {
        FeedListAdapter feed = page.getFeedAdapter();
        page.loadMore(feed == null || feed.getCount() == 0 ? null : feed.getItem(0).getId(), false);
    }

    public void createPost() {
        startActivityForResult(new Intent(getActivity(), ComposeActivity.class), REQUEST_COMPOSE);
    }

    public void postToCommunity(Community c) {
        startActivityForResult(new Intent(getActivity(), ComposeActivity.class)
                .putExtra(ComposeActivity.EXTRA_TARGET_COMMUNITY, toJson(c)), REQUEST_COMPOSE);
    }

    public void postToTopic(Topic t) {
        startActivityForResult(new Intent(getActivity(), ComposeActivity.class)
                .putExtra(ComposeActivity.EXTRA_TOPIC, toJson(t)), REQUEST_COMPOSE);
    }

    /**
     * The composed post has no id until the server gives it one, so the loaded pages fetch their
     * newer posts, which bring it in.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_COMPOSE && resultCode == Activity.RESULT_OK) {
            for (CanvasBaseItemFragment page : mPages) {
                if (page.getFeedAdapter() != null) {
                    fetchNewer(page);
                }
            }
        }
    }

    @Override
    public void onLoadPageItem(CanvasBaseItemFragment item) {
        update(item, null);
    }

    @Override
    public void onPageItemLoaded(CanvasBaseItemFragment item) {
        update(item, null);
    }

    @Override
    public void onLoadPageFeed(CanvasBaseItemFragment item) {
        update(item, null);
    }

    @Override
    public void onPageFeedLoaded(CanvasBaseItemFragment item, boolean anyNew) {
        update(item, null);
    }

    @Override
    public void onLoadPageFeedMore(CanvasBaseItemFragment item) {
        update(item, null);
    }

    @Override
    public void onPageFeedMoreLoaded(CanvasBaseItemFragment item) {
        update(item, null);
    }

    @Override
    public void onLoadPageFeedNew(CanvasBaseItemFragment item) {
        update(item, null);
    }

    @Override
    public void onPageFeedNewLoaded(CanvasBaseItemFragment item, int countNew) {
        update(item, countNew > 0 && item.getView() != null ? getString(R.string.canvas_new_posts, countNew) : null);
    }

    @Override
    public void onLoadPageItemLoadFailed(CanvasBaseItemFragment item) {
        update(item, null);
    }

    @Override
    public void onLoadPageFeedLoadFailed(CanvasBaseItemFragment item) {
        update(item, null);
    }

    @Override
    public void onLoadPageFeedMoreFailed(CanvasBaseItemFragment item) {
        update(item, null);
    }

    @Override
    public void onLoadPageFeedNewFailed(CanvasBaseItemFragment item) {
        update(item, null);
    }

    /**
     * Pages keep a stable id while they move, so a reorder keeps their fragments. The list is
     * added to a page's view whenever the pager (re)creates it.
     */
    private class PagesAdapter extends FragmentPagerAdapter {
        private long mNextId;

        PagesAdapter() {
            super(getChildFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            return mPages.get(position);
        }

        @Override
        public int getCount() {
            return mPages.size();
        }

        @Override
        public long getItemId(int position) {
            Fragment page = mPages.get(position);
            if (!mPageIds.containsKey(page)) {
                mPageIds.put(page, mNextId++);
            }
            return mPageIds.get(page);
        }

        @Override
        public int getItemPosition(Object page) {
            int position = mPages.indexOf(page);
            return position == -1 ? POSITION_NONE : position;
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
            for (CanvasBaseItemFragment page : mPages) {
                // Only lists still without their header: the others keep the note they show.
                if (feedList(page) != null && feedList(page).getTag() == null) {
                    update(page, null);
                }
            }
        }
    }
}
