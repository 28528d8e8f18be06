/*
 * Robolectric tests that drive the canvas through its real screens against the server, filled
 * through ServerData before each login. Each test moves to a page, taps, types or drags straight
 * into the views, then reads back what they show. The private helpers share no state: they find
 * views by id and poll with waitFor, so every check waits until the app's asynchronous work has
 * reached the screen. Drags are built from synthetic MotionEvents spread over time, with the
 * looper idled between moves so the list reacts as it would to a finger.
 */
package sg.landevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import sg.landevik.app.activities.ComposeActivity;
import sg.landevik.app.activities.ConnectionsActivity;
import sg.landevik.app.activities.EditShoutoutActivity;
import sg.landevik.app.activities.MainActivity;
import sg.landevik.app.adapters.SearchAdapter;
import sg.landevik.core.post.Post;
import sg.landevik.stub.ServerData;

/**
 * The canvas and its pages: order, search, trending, community, topic and profile pages, a page
 * on its own (J03, J18 to J23).
 */
@RunWith(RobolectricTestRunner.class)
public class CanvasTest extends AppDriver {

    @Test
    @Config(qualifiers = "h900dp") // room in the drawer for its page list
    public void pageOrderSetInTheDrawerIsKeptAfterARestart() throws Exception {
        // Each page to add is opened from the trending page and its follow or pin button tapped;
        // onBackPressed returns to the main activity before the next page is opened.
        Activity main = login("demo", "password1");
        trending(main);
        Activity nus = open(main, "@nus");
        click(nus, R.id.feed_card_community_follow_btn);
        nus.onBackPressed();
        Activity food = open(main, "#food");
        click(food, R.id.feed_card_topic_pin_btn);
        food.onBackPressed();
        // Lets the follow and the pin reach the drawer before its page list is read.
        settle();
        // New pages go last, communities before topics
        assertEquals("landevik trending @nus #food", drawerPages(main));

        // With the order landevik, trending, @nus, #food, the row at position 3 (#food) is dropped
        // on position 2, giving landevik, trending, #food, @nus.
        drag(main, 3, 2);
        // Position 1 is trending, one of the two fixed pages, so dragging #food there leaves the
        // order as it was.
        drag(main, 2, 1); // not onto the fixed pages
        assertEquals("landevik trending #food @nus", drawerPages(main));
        // The first two pages have no handle
        assertEquals(View.GONE, handle(main, 1).getVisibility());

        // A new process reads the order back
        restartApp();
        // A null link starts the launcher screen with no deep link, so the drawer comes only from
        // what the new process reads back.
        main = launch(null);
        settle();
        assertEquals("landevik trending #food @nus", drawerPages(main));

        // Unfollowed on its page, the community leaves the canvas
        ListView pages = (ListView) main.findViewById(R.id.drawer_pages);
        // Position 3 is @nus, last in the kept order; a tap opens its page, whose follow button
        // then unfollows it.
        pages.performItemClick(null, 3, 0);
        click(main, R.id.feed_card_community_follow_btn);
        settle();
        assertEquals("landevik trending #food", drawerPages(main));
    }

    @Test
    public void searchFindsTopicsCommunitiesAndFessersAndOpensThePick() throws Exception {
        // Suggestion rows read "tag kind", and the order in each expected string is the order the
        // adapter must give.
        Activity main = login("demo", "password1");
        AutoCompleteTextView search = focus(main);
        // No prefix finds all kinds, "@" communities and fessers, "#" topics
        suggests(search, "lo", "@taylors community, #love topic");
        suggests(search, "@lo", "@taylors community");
        suggests(search, "#lo", "#love topic");
        // Picking row 0 opens that page and empties the box, which the next line checks.
        assertEquals("#love", title(pick(main, search, 0)));
        assertEquals("", search.getText().toString());
        suggests(search, "@sm", "@smumod fesser, @smu community");
        assertEquals("@smumod", title(pick(main, search, 0)));
    }

    /** The user taps the search box: the window is in front and the box has the focus. */
    private static AutoCompleteTextView focus(Activity main) {
        // AutoCompleteTextView shows its dropdown only while it has focus and its window has
        // window focus, so the window is first made visible and focused.
        AutoCompleteTextView search = (AutoCompleteTextView) main.findViewById(R.id.home_search);
        search.getViewRootImpl().dispatchAppVisibility(true);
        search.getViewRootImpl().windowFocusChanged(true);
        search.requestFocus();
        return search;
    }

    /** Types the text and waits for the dropdown to show the rows. */
    private static void suggests(final AutoCompleteTextView search, String text, final String rows) throws Exception {
        // Setting the text starts the filter; the rows arrive later, hence the wait below.
        search.setText(text);
        final StringBuilder shown = new StringBuilder();
        waitFor(rows + " for " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                SearchAdapter adapter = (SearchAdapter) search.getAdapter();
                // The Callable runs many times, so the text built on the last poll is cleared
                // first.
                shown.setLength(0);
                for (int i = 0; i < adapter.getCount(); i++) {
                    // Builds e.g. "@taylors community, #love topic": each row's string, a space
                    // and its type, with ", " between rows.
                    shown.append(i == 0 ? "" : ", ").append(adapter.getString(i)).append(' ').append(adapter.getType(i));
                }
                // Passes only when the popup is open and the rows match exactly, in order.
                return search.isPopupShowing() && shown.toString().equals(rows);
            }
        });
    }

    private Activity pick(Activity main, AutoCompleteTextView search, int row) throws Exception {
        // Selects the row, and performCompletion takes it as if tapped; follow then returns the
        // screen this started.
        search.setListSelection(row);
        search.performCompletion();
        Activity page = follow(main);
        settle();
        return page;
    }

    @Test
    public void trendingShowsPostsAndCardSlidersWhoseCardsOpenTheirPages() throws Exception {
        // The post is put on the server before login, so the first trending load already has it.
        ServerData.post(server, "smumod", "smu", "trending post");
        Activity main = login("demo", "password1");
        trending(main);
        assertEquals("trending", title(main));
        assertEquals("trending post", posts(main));
        // A reload (a tap on the header row) shows the new ranking, each post once
        feed(main).performItemClick(null, 0, 0);
        settle();
        assertEquals("trending post", posts(main));
        // Fessers in silver (not the user), topics in belize, communities in turquoise
        TextView smumod = (TextView) find(main.findViewById(R.id.trending_users_slider), "@smumod");
        // Colors are compared as the resolved ints the resources give, not as resource ids.
        assertEquals(main.getResources().getColor(R.color.text_link_silver), smumod.getCurrentTextColor());
        // find gives null when no view in the slider shows the text, so demo is left out of the
        // fessers slider.
        assertEquals(null, find(main.findViewById(R.id.trending_users_slider), "@demo"));
        TextView food = (TextView) find(main.findViewById(R.id.trending_topics_slider), "#food");
        assertEquals(main.getResources().getColor(R.color.text_link_belize), food.getCurrentTextColor());
        TextView smu = (TextView) find(main.findViewById(R.id.trending_communities_slider), "@smu");
        assertEquals(main.getResources().getColor(R.color.text_link_turquoise), smu.getCurrentTextColor());
        assertEquals("@smu", title(open(main, "@smu")));
        assertEquals("@smumod", title(open(main, "@smumod")));
    }

    @Test
    public void communityPageShowsItsCardAndFeedAndPostsToTheCommunity() throws Exception {
        ServerData.post(server, "smumod", "smu", "a post in smu");
        Activity main = login("demo", "password1");
        trending(main);
        Activity smu = open(main, "@smu");
        assertEquals("Confessions from SMU, moderated.\nin Singapore", textOf(smu, R.id.feed_card_community_description));
        assertEquals("1", textOf(smu, R.id.feed_card_community_authenticated_count_tv));
        // No email domains: nobody can authenticate
        assertEquals(View.GONE, smu.findViewById(R.id.feed_card_community_authenticate_btn).getVisibility());
        assertEquals("a post in smu", posts(smu));
        // A tap on the header row brings the newer posts
        ServerData.post(server, "smumod", "smu", "a newer post");
        feed(smu).performItemClick(null, 0, 0);
        settle();
        // Newest first: the later post comes above the earlier one.
        assertEquals("a newer post\na post in smu", posts(smu));
        Activity compose = click(smu, R.id.feed_card_community_post_btn);
        assertTrue(compose instanceof ComposeActivity);
        // The target community travels as a JSON string extra; only its nickname field is checked.
        assertTrue(compose.getIntent().getStringExtra(ComposeActivity.EXTRA_TARGET_COMMUNITY).contains("\"nickname\":\"smu\""));
    }

    @Test
    public void topicPageShowsItsCardAndFeed() throws Exception {
        // A post in smu tagged with the topic food, so it shows on the #food page.
        ServerData.postAbout(server, "smumod", "smu", "food", "chicken rice");
        Activity main = login("demo", "password1");
        trending(main);
        Activity food = open(main, "#food");
        assertEquals("#food", title(food));
        assertEquals("0", textOf(food, R.id.feed_card_topic_pins));
        assertEquals("chicken rice", posts(food));
        assertEquals("Pin", textOf(food, R.id.feed_card_topic_pin_btn));
    }

    @Test
    public void profilesShowTheirCardOwnOrAnothers() throws Exception {
        // smumod follows demo, which gives demo's own profile the follower count of 1 checked
        // below.
        ServerData.relate(server, "smumod", "follow", "demo");
        Activity main = login("demo", "password1");
        AutoCompleteTextView search = focus(main);
        suggests(search, "@dem", "@demo fesser");
        Activity me = pick(main, search, 0);
        assertEquals("No shoutout.", textOf(me, R.id.profile_fesser_shoutout));
        assertEquals("1", textOf(me, R.id.profile_followers));
        assertEquals(View.VISIBLE, me.findViewById(R.id.fredits).getVisibility());
        assertEquals(View.GONE, me.findViewById(R.id.layout_profile_others).getVisibility());
        assertTrue(click(me, R.id.btn_profile_edit_shoutout) instanceof EditShoutoutActivity);
        assertTrue(click(me, R.id.btn_profile_connections) instanceof ConnectionsActivity);

        trending(main);
        Activity smumod = open(main, "@smumod");
        assertEquals("I moderate @smu.", textOf(smumod, R.id.profile_fesser_shoutout));
        assertEquals(View.GONE, smumod.findViewById(R.id.fredits).getVisibility());
        assertEquals(View.GONE, smumod.findViewById(R.id.btn_profile_edit_shoutout).getVisibility());
        assertEquals("Follow", textOf(smumod, R.id.btn_profile_follow));
        assertEquals("Mute", textOf(smumod, R.id.btn_profile_mute));
        click(smumod, R.id.btn_profile_block);
        assertEquals("Coming soon", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageOpenedOnItsOwnByNameTagOrIdClosesBySwipeOrBack() throws Exception {
        ServerData.post(server, "smumod", "nus", "a post in nus");
        ServerData.post(server, "smumod", "smu", "ask @smumod");
        Activity main = login("demo", "password1");
        // By name, from a link: the feed is asked for once the community's id is known
        Activity nus = launch("landevik://communities/nus");
        settle();
        assertEquals("@nus", title(nus));
        assertEquals("a post in nus", posts(nus));
        assertEquals(View.VISIBLE, nus.findViewById(R.id.closing_bar).getVisibility());
        // The swipe starts on the closing bar, shown just above, and finishes the screen.
        swipeDown(nus);
        assertTrue(nus.isFinishing());

        // By tag, from a mention in a post
        trending(main);
        // The post's body text holds a mention made clickable by a ClickableSpan; its first span
        // is the @smumod mention.
        TextView body = (TextView) find(main.findViewById(R.id.canvas_pager), "ask @smumod");
        ((Spanned) body.getText()).getSpans(0, body.length(), ClickableSpan.class)[0].onClick(body);
        Activity smumod = follow(main);
        settle();
        assertEquals("@smumod", title(smumod));
        smumod.onBackPressed();
        assertTrue(smumod.isFinishing());

        // By id, from a notification
        Intent tapped = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("EXTRA_COMMUNITY_ID", "2");
        Activity smu = follow(Robolectric.buildActivity(MainActivity.class, tapped).setup().get());
        settle();
        assertEquals("@smu", title(smu));
    }

    /** The feed list of the page on screen. */
    private static ListView feed(Activity activity) {
        // The ViewPager keeps a page view per page; shown gives the current one, and canvas_feed
        // is looked up inside it so that page's own list is read.
        return (ListView) shown((ViewPager) activity.findViewById(R.id.canvas_pager)).findViewById(R.id.canvas_feed);
    }

    /** The posts of the page on screen, one a line. */
    private static String posts(Activity activity) {
        // Reads the adapter, not the laid-out children, so posts scrolled off screen count too.
        ListView list = feed(activity);
        StringBuilder posts = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Header rows and cards share the adapter with the posts; only Post items are taken,
            // e.g. "a newer post\na post in smu".
            if (list.getAdapter().getItem(i) instanceof Post) {
                posts.append(posts.length() == 0 ? "" : "\n").append(((Post) list.getAdapter().getItem(i)).getContent());
            }
        }
        return posts.toString();
    }

    /** Drags the window's content down from its top, as a finger does. */
    private static void swipeDown(Activity activity) {
        // Puts the finger down 10 px from the top at mid width and moves it down by 80% of the
        // window's height.
        View root = activity.getWindow().getDecorView();
        drag(activity, root, root.getWidth() / 2f, 10, root.getHeight() * 0.8f);
    }

    /**
     * getChildAt counts only the rows laid out on screen, so the adapter position is offset by the
     * first visible position; the row must be on screen, which the h900dp qualifier gives room
     * for.
     */
    private static View handle(Activity main, int position) {
        ListView pages = (ListView) main.findViewById(R.id.drawer_pages);
        return pages.getChildAt(position - pages.getFirstVisiblePosition()).findViewById(R.id.customizefeeditem_dragger);
    }

    /** Drags the row by its handle onto another row. */
    private static void drag(Activity main, int from, int to) {
        // The handle's parent is its row, so the handle's centre in the list's coordinates is the
        // row's offset plus the handle's offset within it.
        View handle = handle(main, from);
        View row = (View) handle.getParent();
        // dy is (to - from) rows times 1.5: for 3 to 2 it is minus 1.5 row heights, an upward
        // drag.
        drag(main, main.findViewById(R.id.drawer_pages), row.getLeft() + handle.getLeft() + handle.getWidth() / 2f,
                row.getTop() + handle.getTop() + handle.getHeight() / 2f, (to - from) * row.getHeight() * 1.5f);
    }

    /** A finger put down on the view at (x, y) and moved down by dy. */
    private static void drag(Activity activity, View view, float x, float y, float dy) {
        // Every event shares the same down time t, as one gesture does.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            // Five moves 20 ms apart, each a fifth of dy further, reaching y + dy at the fifth;
            // idling after each lets the list handle every move before the next.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + dy * i / 5, 0));
            idle();
        }
        // The finger lifts at the last position, 200 ms after it went down; frames then lets the
        // drop be drawn.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y + dy, 0));
        frames(activity);
    }
}
