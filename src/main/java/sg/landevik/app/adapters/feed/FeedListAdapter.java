/*
 * Binds a growing list of posts to swipeable cards in a ListView and pages more posts through a
 * PostLoader. Newer posts are requested with the first post's id and older ones with the last
 * post's id. The host answers through newPostsLoaded or oldPostsLoaded, which prepend or append
 * and clear the loading flag. Between startPolling and stopPolling, a task on the main looper
 * reschedules itself and repeats the newer-post request. PostEvents from the EventBus replace
 * matching posts in place, and refreshItem re-binds one row through the ListView captured when a
 * row was first generated.
 */
package sg.landevik.app.adapters.feed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import sg.landevik.app.R;
import sg.landevik.app.fragments.PostUtil;
import sg.landevik.app.fragments.canvas.content.CanvasBaseItemFragment;
import sg.landevik.app.widget.button.LandevikImageButton;
import sg.landevik.app.widget.list.AsyncLoader;
import sg.landevik.core.post.Post;
import sg.landevik.core.util.events.PostEvent;

/**
 * Implements AsyncLoader so the list can ask isLoading and call fetchOlderPosts when it needs the
 * next older page.
 */
public class FeedListAdapter extends BaseSwipeAdapter implements AsyncLoader {

    /**
     * Taken from the first non-null parent in generateView, so getViewByPosition and refreshItem
     * need at least one generated row before they are called.
     */
    private ListView mListView;
    private int newPostsCount;

    /**
     * loadMore gets the id of the boundary post, or null when the list is empty. Its return value
     * becomes mLoading, so true means an answer is expected through newPostsLoaded or
     * oldPostsLoaded.
     */
    public interface PostLoader {
        boolean loadMore(String from, boolean older);
    }

    /**
     * The caller's list is stored as given, so prepends, appends and setItem change that same
     * list.
     */
    private final List<Post> posts;

    private final FragmentActivity mContext;

    /**
     * Set from loadMore and cleared only when a page arrives; refresh does nothing while it is
     * true.
     */
    private boolean mLoading;

    /**
     * Keeps startPolling from scheduling a second task and stopPolling from removing one that was
     * never posted.
     */
    private boolean mPolling;

    /**
     * Held so stopPolling can remove the pending run, because each run posts itself again.
     */
    private Runnable postsUpdateTask;

    private final String mTitle;

    /**
     * Bound to the activity's main looper, so polling runs on the UI thread.
     */
    private final Handler mainHandler;

    private final PostLoader mLoader;

    /**
     * Delay in milliseconds between polls (120000 ms is two minutes); the first poll also waits
     * this long.
     */
    private int UPDATE_INTERVAL_FRONT_PAGE = 120000;

    /**
     * Built once per row in generateView and stored as the row's tag, then read back in fillValues
     * and FeedLoader.displayItem.
     */
    class ViewHolder {
        public SwipeLayout view;
        public TextView title;
        public TextView body;
        public TextView commentsCount;
        public TextView refessCount;
        public LandevikImageButton refessCountImg;
        public ViewGroup indicator;
        public View refessed;
    }

    public FeedListAdapter(FragmentActivity context, String from, List<Post> posts, PostLoader loader) {
        this.posts = posts;
        this.mContext = context;
        this.mTitle = from;
        this.mLoader = loader;
        mainHandler = new Handler(mContext.getMainLooper());
        // Registration makes onEvent receive every PostEvent posted to the default bus.
        EventBus.getDefault().register(this);
    }

    @Override
    public int getSwipeLayoutResourceId(int i) {
        return R.id.card_item;
    }

    @Override
    public View generateView(int position, ViewGroup parent) {
        // The card is inflated with the parent only for layout params; attachToRoot is false, so
        // the list adds the row itself.
        if (mListView == null && parent != null) {
            mListView = (ListView) parent;
        }
        final View convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_feed_item_card, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.title = (TextView) convertView.findViewById(R.id.feed_item_title);
        holder.body = (TextView) convertView.findViewById(R.id.feed_item_body);
        holder.indicator = (ViewGroup) convertView.findViewById(R.id.card_indicator);
        holder.refessed = convertView.findViewById(R.id.post_refessed);
        holder.refessCount = (TextView) convertView.findViewById(R.id.post_refess_count);
        holder.refessCountImg = (LandevikImageButton) convertView.findViewById(R.id.post_refess_count_img);
        holder.commentsCount = (TextView) convertView.findViewById(R.id.post_comments_count);
        holder.refessCount.setEnabled(false);
        holder.commentsCount.setEnabled(false);
        // The inflated root is the SwipeLayout, which is why fillValues can cast the row view
        // directly.
        holder.view = (SwipeLayout) convertView;
        convertView.setTag(holder);
        return convertView;
    }

    @Override
    public void fillValues(final int position, final View view) {
        final ViewHolder holder = (ViewHolder) view.getTag();
        final Post post = getItem(position);
        ((SwipeLayout)view).setShowMode(SwipeLayout.ShowMode.PullOut);
        ((SwipeLayout)view).setDragEdge(SwipeLayout.DragEdge.Right);
        holder.view.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onClose(SwipeLayout layout) {
                //when the SurfaceView totally cover the BottomView.
            }

            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                //you are swiping.
            }

            @Override
            public void onStartOpen(SwipeLayout layout) {

            }

            @Override
            public void onOpen(SwipeLayout layout) {
                //when the BottomView totally show.
            }

            @Override
            public void onStartClose(SwipeLayout layout) {

            }

            @Override
            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
                //when user's hand released.
            }
        });

        // When this row's swipe is open, a touch closes it with animation and consumes the event;
        // otherwise it returns false so ordinary clicks go through. It is set on both the surface
        // and the bottom view, so either closes an open row.
        View.OnTouchListener closeOnTouch = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isOpen(position)) {
                    holder.view.close(true);
                    return true;
                }
                return false;
            }
        };
        holder.view.setOnTouchListener(closeOnTouch);
        holder.view.getCurrentBottomView().setOnTouchListener(closeOnTouch);

        PostUtil.prepareActionView(post, holder.view.getCurrentBottomView(), this, mContext);

        String author;

        // A post without an author is shown as Anonymous.
        if (post.getAuthor() != null)
            author = post.getAuthor().getPseudonym();
        else
            author = "Anonymous";

        holder.title.setText(author);

        // Only the user's own anonymous posts are underlined; the other branch overwrites the
        // flags, which clears an underline left on a reused row. A pseudonym that is literally
        // Anonymous also matches.
        if (post.isMine() && author.equals("Anonymous"))
            holder.title.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        else
            holder.title.setPaintFlags(Paint.DEV_KERN_TEXT_FLAG);
        if (post.isAuthenticated())
            holder.title.setTextColor(view.getResources().getColor(R.color.turquoise));
        else
            holder.title.setTextColor(view.getResources().getColor(R.color.asphalt_blue));

        holder.body.setText(PostUtil.addLinks(post));

        // Open posts and rejected posts get a flat colour. Any other post gets a bar split by
        // truths and falses. The tag keeps a bar for an earlier post off a reused row.
        holder.indicator.setTag(post);
        // The open check runs first, so an open post keeps the open colour whatever its verdict.
        if (post.isOpen())
            holder.indicator.setBackgroundColor(view.getContext().getResources().getColor(R.color.carrot));
        else if (post.getVerdict() == Post.Verdict.REJECT)
            holder.indicator.setBackgroundColor(view.getContext().getResources().getColor(R.color.alizarin));
        else {
            // size is only known once the indicator has been laid out
            holder.indicator.post(new Runnable() {
                @Override public void run() {
                    if (holder.indicator.getTag() == post)
                        holder.indicator.setBackgroundDrawable(makeTruthIndicator(view.getContext(), holder.indicator.getWidth(), holder.indicator.getHeight(), post.getTruths(), post.getFalses()));
                }
            });


        }

        holder.commentsCount.setText(Integer.toString(post.getTotalComments()));
        holder.refessCount.setText(Integer.toString(post.getRefesses()));

        if (post.isRefessed())
            holder.refessCountImg.setImageResource(R.drawable.ic_refess_belize);
        else
            holder.refessCountImg.setImageResource(R.drawable.ic_refess_grey);

        if (mLoader instanceof CanvasBaseItemFragment) {


        }
    }

    /**
     * The first fetch happens one interval after this call, not at once. Each run calls
     * fetchNewerPosts without checking mLoading, unlike refresh.
     */
    public synchronized void startPolling() {
        if (!mPolling) {
            postsUpdateTask = new Runnable() {
                @Override
                public void run() {
                    fetchNewerPosts();
                    mainHandler.postDelayed(this, UPDATE_INTERVAL_FRONT_PAGE);
                }
            };
            mainHandler.postDelayed(postsUpdateTask, UPDATE_INTERVAL_FRONT_PAGE);
            mPolling = true;
        }
    }

    /**
     * Removing the callbacks drops the pending run; mPolling is reset so startPolling can build a
     * fresh task.
     */
    public synchronized void stopPolling() {
        if (mPolling) {
            mainHandler.removeCallbacks(postsUpdateTask);
            mPolling = false;
        }
    }

    public void refresh() {
        if (!mLoading)
            fetchNewerPosts();
    }

    @Override
    public boolean isLoading() {
        return mLoading;
    }

    @Override
    public int getCount() {
        return posts.size();
    }

    public List<Post> getItems() {
        return posts;
    }

    @Override
    public Post getItem(int position) {
        return posts.get(position);
    }

    /**
     * A position of -1 is ignored, so the result of indexOf for a post not in the list can be
     * passed straight in.
     */
    public void setItem(int position, Post post) {
        if (position != -1)
            posts.set(position, post);
    }

    public int getItemPosition(Post post) {
        return posts.indexOf(post);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so every existing row's id shifts when newer posts are prepended.
        return position;
    }

    @Override
    public boolean fetchOlderPosts() {

        // With an empty list no request is made and mLoading is returned unchanged.
        if (getCount() > 0)
            mLoading = mLoader.loadMore(getItem(getCount() - 1).getId(), true);

        return mLoading;
    }

    /**
     * The null id on an empty list asks the loader for the first page.
     */
    private void fetchNewerPosts() {

        if (getCount() > 0)
            mLoading = mLoader.loadMore(getItem(0).getId(), false);
        else
            mLoading = mLoader.loadMore(null, false);
    }

    /**
     * The block is inserted ahead of the old first post in its given order, e.g. [C, B] plus [E,
     * D] gives [E, D, C, B]. An empty block only clears the loading flag.
     */
    public void newPostsLoaded(List<Post> posts) {
        mLoading = false;
        if (posts.size() > 0) {
            this.posts.addAll(0, posts);
            notifyDataSetChanged();
        }
    }

    public void oldPostsLoaded(List<Post> posts) {
        mLoading = false;
        if (posts.size() > 0) {
            this.posts.addAll(posts);
            notifyDataSetChanged();
        }
    }

    /**
     * Collects getKey, not getId, for each post in list order.
     */
    public String[] getIds() {

        List<String> ids = new ArrayList<>();
        for (Post p : getItems()) {
            ids.add(p.getKey());
        }
        return ids.toArray(new String[ids.size()]);
    }

    /**
     * Returns the visible row for the list position, or builds a new one for its post if it is off
     * screen.
     */
    public View getViewByPosition(int pos) {
        // Positions here are ListView positions, which count header views.
        final int firstListItemPosition = mListView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + mListView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition ) {
            // An off-screen position is turned into an adapter index by subtracting the headers,
            // and a fresh row is built with no view to reuse.
            return getView(pos - mListView.getHeaderViewsCount(), null, mListView);
        } else {
            // Visible rows are children counted from the first visible one: first visible 3 and
            // pos 5 give child 2.
            final int childIndex = pos - firstListItemPosition;
            return mListView.getChildAt(childIndex);
        }
    }

    public void refreshItem(Post post) {
        final int index = posts.indexOf(post);
        if (index != -1) {
            // Adding one turns the adapter index into a list position, which matches a list with a
            // single header view.
            fillValues(index, getViewByPosition(index + 1));
        }
    }

    /**
     * Builds a vertical bar at the given size: the truth share fills the top and the false share
     * starts where the truth part ends. Heights are truncated to whole pixels. With height 100, 2
     * truths and 1 false, the truth part is 66 px, the false part is 33 px from y 66, and the last
     * row stays transparent.
     */
    public static Drawable makeTruthIndicator(Context ctx, int indicatorWith, int indicatorHeight, int truths, int falses) {

        Paint truthPaint = new Paint();
        truthPaint.setColor(0xFF3498DB);

        Paint falsePaint = new Paint();
        falsePaint.setColor(0xFFDF5B57);

        Paint defaultPaint = new Paint();
        defaultPaint.setColor(0xFFBDC3C7);

        Drawable drawable;

        // A zero or negative size, as before layout, gets a plain neutral colour instead of a
        // bitmap.
        if (indicatorHeight > 0 && indicatorWith > 0) {
            Bitmap bkg = Bitmap.createBitmap(indicatorWith, indicatorHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bkg);

            // With no votes at all, the whole bitmap is painted in the neutral colour.
            if (truths > 0 || falses > 0) {

                double total = truths + falses;

                double first = 0, second = 0;

                if (truths > 0)
                    first = truths / total;

                if (falses > 0)
                    second = falses / total;

                // A share that rounds down to zero pixels is skipped, because a bitmap of height
                // zero cannot be created.
                if (truths > 0 && (int) (indicatorHeight * first) > 0) {
                    Bitmap frst = Bitmap.createBitmap(indicatorWith, (int) (indicatorHeight * first), Bitmap.Config.ARGB_8888);

                    frst.eraseColor(0xFF3498DB);
                    canvas.drawBitmap(frst, 0, 0, null);
                }

                if (falses > 0 && (int) (indicatorHeight * second) > 0) {
                    Bitmap secnd = Bitmap.createBitmap(indicatorWith, (int) (indicatorHeight * second), Bitmap.Config.ARGB_8888);
                    secnd.eraseColor(0xFFDF5B57);
                    canvas.drawBitmap(secnd, 0, (int) (indicatorHeight * first), null);
                }
            }
            else
                canvas.drawPaint(defaultPaint);

            drawable = new BitmapDrawable(ctx.getResources(), bkg);
        }
        else {
            drawable = new ColorDrawable(0xFFBDC3C7);
        }
        return drawable;
    }

    /**
     * EventBus delivers PostEvents here by the method name. contains and indexOf match by
     * Post.equals, so the event's instance replaces the stored one. On follow or unfollow, every
     * other post whose author equals the event's author also takes the event's author object.
     * Nothing is refreshed for posts not in this list.
     */
    public void onEvent(PostEvent event) {
        if (posts.contains(event.post)) {
            setItem(posts.indexOf(event.post), event.post);

            //update other posts by same user if AUTHOR FOLLOW or UNFOLLOW
            if (event.type == PostEvent.Type.AUTHOR_FOLLOW || event.type == PostEvent.Type.AUTHOR_UNFOLLOW)
                for (Post p : posts)
                    if (event.post.getAuthor().equals(p.getAuthor()))
                        p.setAuthor(event.post.getAuthor());
            notifyDataSetChanged();
        }
    }
}
