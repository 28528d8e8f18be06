/*
 * Shows a single item page in a MainActivity layout with the drawer disabled. The screen can be
 * closed by swipe-back or by a swipe down from the top edge. onCreate checks the intent extras in
 * a fixed order and gives the first match to mCanvas as its primary page: JSON-serialised objects
 * first, then names or ids that build bare objects, and last a tag name that is resolved through a
 * search. finish returns the first visible post and the canvas's post ids as the result when a
 * post is visible. The swipe-back listener keeps the dragging flag current, and isDragging exposes
 * it.
 */
package sg.landevik.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.ViewDragHelper;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import java.util.List;

import org.json.JSONObject;

import sg.landevik.app.R;
import sg.landevik.app.fragments.canvas.content.CanvasItemFragment;
import sg.landevik.app.widget.swipeback.SwipeBackLayout;
import sg.landevik.core.Taggable;
import sg.landevik.core.community.Community;
import sg.landevik.core.member.Fesser;
import sg.landevik.core.member.FesserAPI;
import sg.landevik.core.member.FesserSession;
import sg.landevik.core.post.Post;
import sg.landevik.core.topic.Topic;

public class DisplayActivity extends MainActivity {
    public static final String EXTRA_COMMUNITY = "community";
    public static final String EXTRA_TOPIC = "topic";
    public static final String EXTRA_FESSER = "fesser";

    public static final String EXTRA_COMMUNITY_ID = "community_id";
    public static final String EXTRA_TOPIC_ID = "topic_id";
    public static final String EXTRA_FESSER_ID = "fesser_id";

    public static final String EXTRA_COMMUNITY_NAME = "community_name";
    public static final String EXTRA_FESSER_NAME = "fesser_name";

    public static final String EXTRA_TAG_NAME = "tag_name";

    /**
     * Written only by the swipe-back listener and read through isDragging.
     */
    private boolean dragging;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setDrawerDragMode(DrawerDragSize.DISABLE);

        setSwipeBackEnable(true);
        getSwipeBackLayout().addSwipeListener(new SwipeBackLayout.SwipeListener() {
            @Override
            public void onEdgeTouch(int edgeFlag) {

            }

            @Override
            public void onScrollOverThreshold() {

            }

            @Override
            public void onScrollStateChange(int state, float scrollPercent) {
                // state 1: the view is being dragged
                DisplayActivity.this.dragging = state == ViewDragHelper.STATE_DRAGGING;
            }
        });

        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager)getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(metrics);
        // The second argument is 35% of the screen height in pixels; a display 1920 pixels high
        // gives 672.
        enableSwipeToDismiss(ViewDragHelper.EDGE_TOP, (int)(metrics.heightPixels * 0.35));

        findViewById(R.id.closing_bar).setVisibility(View.VISIBLE);

        // Only the first extra present is used. Object extras are decoded with fromJson and passed
        // with false as the third argument; the name and id branches build objects from the bare
        // value and pass true.
        if (getIntent().hasExtra(EXTRA_COMMUNITY)) {
            mCanvas.setPrimaryPage(CanvasItemFragment.newInstance(
                    fromJson(getIntent().getStringExtra(EXTRA_COMMUNITY), Community.class), true, false, mCanvas));
        } else if (getIntent().hasExtra(EXTRA_TOPIC)) {
            mCanvas.setPrimaryPage(CanvasItemFragment.newInstance(
                    fromJson(getIntent().getStringExtra(EXTRA_TOPIC), Topic.class), true, false,mCanvas));
        } else if (getIntent().hasExtra(EXTRA_FESSER)) {
            Fesser fesser = fromJson(getIntent().getStringExtra(EXTRA_FESSER), Fesser.class);
            mCanvas.setPrimaryPage(CanvasItemFragment.newInstance(fesser, true, false, mCanvas));
        } else if (getIntent().hasExtra(EXTRA_FESSER_NAME)){
            mCanvas.setPrimaryPage(CanvasItemFragment.newInstance(new Fesser(getIntent().getExtras().getString(EXTRA_FESSER_NAME)), true, true, mCanvas));
        } else if (getIntent().hasExtra(EXTRA_COMMUNITY_ID)){
            // Ids are read with getInt for communities and fessers but with getString for topics,
            // so callers must store matching types; a value of another type makes getInt return 0.
            mCanvas.setPrimaryPage(CanvasItemFragment.newInstance(new Community(getIntent().getExtras().getInt(EXTRA_COMMUNITY_ID)), true, true, mCanvas));
        } else if (getIntent().hasExtra(EXTRA_COMMUNITY_NAME)){
            mCanvas.setPrimaryPage(CanvasItemFragment.newInstance(new Community(getIntent().getExtras().getString(EXTRA_COMMUNITY_NAME)), true, true, mCanvas));
        } else if (getIntent().hasExtra(EXTRA_TOPIC_ID)){
            // The topic id string is passed as both Topic constructor arguments.
            mCanvas.setPrimaryPage(CanvasItemFragment.<Topic>newInstance(
                    new Topic(getIntent().getExtras().getString(EXTRA_TOPIC_ID), getIntent().getExtras().getString(EXTRA_TOPIC_ID)),
                    true, true, mCanvas));
        } else if (getIntent().hasExtra(EXTRA_FESSER_ID)){
            mCanvas.setPrimaryPage(CanvasItemFragment.newInstance(new Fesser(getIntent().getExtras().getInt(EXTRA_FESSER_ID)), true, true, mCanvas));
        } else if (getIntent().hasExtra(EXTRA_TAG_NAME)){
            mCanvas.setSinglePage(true);
            // The current user's tag is the fallback only when the extra is present but holds
            // null.
            final String tag = getIntent().getExtras().getString(EXTRA_TAG_NAME, FesserSession.current().fesser().getTag());
            FesserAPI.SearchType type;
            // A tag containing "@" searches communities and fessers, otherwise topics. Both "@"
            // and "#" are stripped from the query, but results are matched against the unstripped
            // tag: "@alice" searches "alice" and keeps the result whose getTag() equals "@alice".
            if(tag.contains("@"))
                type = FesserAPI.SearchType.COMMUNITY_AND_FESSER;
            else type = FesserAPI.SearchType.TOPIC;
            FesserAPI.getInstance().search(tag.replace("@", "").replace("#", ""), type, new sg.landevik.core.Callback<List<Taggable>>(this) {

                @Override
                public void success(List<Taggable> results, JSONObject response) {
                    super.success(results, response);
                    Taggable page = null;
                    for(Taggable t : results)
                        if(t.getTag().equals(tag)) {
                            page = t;
                            break;
                        }

                    // With no exact match, no page is set and the canvas is not refreshed.
                    if(page != null) {

                        if (page instanceof Community)
                            mCanvas.setPrimaryPage(CanvasItemFragment.newInstance((Community) page, true, false, mCanvas));
                        else if (page instanceof Topic)
                            mCanvas.setPrimaryPage(CanvasItemFragment.newInstance((Topic) page, true, false, mCanvas));
                        else if (page instanceof Fesser)
                            mCanvas.setPrimaryPage(CanvasItemFragment.newInstance((Fesser) page, true, false, mCanvas));
                        mCanvas.refreshPages();
                    }
                }

                @Override
                public boolean showLoading() {
                    return true;
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false leaves every menu item unhandled here.
        return false;
    }

    @Override
    public void onBackPressed() {
        // finish runs after the parent's back handling, so the result built in finish is attached
        // on this path.
        super.onBackPressed();
        finish();
    }

    @Override
    public void finish() {
        // With no visible post no result is set here. Otherwise "post" holds the post as Gson JSON
        // and "post_ids" holds the canvas's ids.
        Post currentPost = mCanvas.getFirstVisiblePost();
        if(currentPost != null)
            setResult(RESULT_OK, new Intent()
                .putExtra("post", gson.toJson(mCanvas.getFirstVisiblePost()))
                .putExtra("post_ids", mCanvas.getPostIDs())
            );
        super.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Lets other code check whether a swipe-back drag is in progress.
     */
    public boolean isDragging() {
        return dragging;
    }
}
