/*
 * Robolectric tests of the drawer's list screens: the community directory, bookmarks, my activity,
 * connections and the rewards store. The tests wait on adapter and view state rather than on fixed
 * delays. rows waits for an adapter count, row finds a laid-out child by its text, and tap clicks
 * that child and returns the screen in front. act clicks a button and waits until it is clickable
 * again with a changed label or selection. listed reads a connections tab once its list has an
 * adapter, and back hands a finished screen's result to the screen under it by hand. The session's
 * followed communities are checked next to the canvas, so both sides of a follow are covered.
 */
package sg.landevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;
import sg.landevik.app.activities.ConnectionsActivity;
import sg.landevik.app.activities.DisplayActivity;
import sg.landevik.app.activities.PostActivity;
import sg.landevik.core.community.Community;
import sg.landevik.core.member.FesserSession;
import sg.landevik.core.post.Post;
import sg.landevik.core.util.events.PostEvent;
import sg.landevik.stub.ServerData;

/**
 * The directory, bookmarks, post activity, connections and rewards, opened from the drawer (J29,
 * J44, J45, J47, J49).
 */
@RunWith(RobolectricTestRunner.class)
public class ListsTest extends AppDriver {

    @Test
    public void directoryNarrowsByRegionAndSearchFollowsAndOpensACommunity() throws Exception {
        // click returns the directory screen opened from the main screen's drawer.
        Activity directory = click(login("demo", "password1"), R.id.drawer_directory);
        ListView list = (ListView) directory.findViewById(R.id.list);
        // Four communities are shown under all regions before any filter.
        rows(list, 4);
        pickRegion(directory, "Malaysia");
        rows(list, 2);
        assertEquals("Region: Malaysia", ((TextView) directory.findViewById(R.id.btn_region)).getText().toString());
        ((TextView) directory.findViewById(R.id.community_search)).setText("TAY");
        // The lower-case community taylors matches the upper-case "TAY", so the search ignores
        // case.
        rows(list, 1);
        // A search that matches nothing shows the whole list again
        ((TextView) directory.findViewById(R.id.community_search)).setText("zzz");
        // @um coming back after the empty search shows that the region's full list returned.
        waitUntilShown(directory, "@um");

        // The row's button follows, and a second tap unfollows, each on the server and the canvas
        TextView follow = (TextView) row(list, "@taylors").findViewById(R.id.btn_follow);
        // act returns only after the request ends and the button has changed, so the label and the
        // session can be read right away.
        act(follow);
        assertEquals("Unfollow", follow.getText().toString());
        // The session's followed list is updated as well as the button.
        assertTrue(followed().contains(new Community(4, "taylors")));
        // Switching region rebuilds the rows, so the unfollow below acts on a fresh row view.
        pickRegion(directory, "All regions");
        rows(list, 4);
        act(row(list, "@taylors").findViewById(R.id.btn_follow));
        assertFalse(followed().contains(new Community(4, "taylors")));
        pickRegion(directory, "Malaysia");
        rows(list, 2);
        // After another rebuild the row still reads "Follow", so the label comes from the current
        // state and not from the tapped view.
        assertEquals("Follow", ((TextView) row(list, "@taylors").findViewById(R.id.btn_follow)).getText().toString());

        Activity page = tap(directory, list, "@um");
        assertTrue(page instanceof DisplayActivity);
        // The community's page loads its own description after opening.
        waitUntilShown(page, "Confessions from UM.");
    }

    @Test
    public void anEmptyRegionSaysSoUntilARegionWithCommunities() throws Exception {
        Activity directory = click(login("demo", "password1"), R.id.drawer_directory);
        ListView list = (ListView) directory.findViewById(R.id.list);
        rows(list, 4);
        // Japan has no communities here, so the list empties and a message takes its place.
        pickRegion(directory, "Japan");
        rows(list, 0);
        assertTrue(visibleTexts(directory).contains("No communities in selected region, yet."));
        pickRegion(directory, "Singapore");
        rows(list, 2);
        // The message must be gone again once a region with rows is picked.
        assertFalse(visibleTexts(directory).contains("No communities"));
    }

    @Test
    public void bookmarksOpenTheTappedPostAndKeepTheirStateOnReturn() throws Exception {
        // demo follows nus so that both posts appear in demo's home feed; "newer" is posted after
        // "older".
        ServerData.follow(server, "demo", "nus");
        ServerData.post(server, "smumod", "nus", "older");
        ServerData.post(server, "smumod", "nus", "newer");
        Activity main = login("demo", "password1");
        ListView feed = (ListView) main.findViewById(R.id.canvas_feed);
        rows(feed, 2);
        // Bookmarked newer first, then older, both from the feed rows.
        act(row(feed, "newer").findViewById(R.id.btn_bookmark));
        act(row(feed, "older").findViewById(R.id.btn_bookmark));

        Activity bookmarks = click(main, R.id.drawer_bookmarks);
        ListView list = (ListView) bookmarks.findViewById(R.id.list);
        rows(list, 2);
        Activity post = tap(bookmarks, list, "newer");
        assertEquals("newer", shownPost(post));
        // back delivers the post screen's result to bookmarks and resumes it, as on a real return.
        back(post, bookmarks);
        post = tap(bookmarks, list, "older");
        assertEquals("older", shownPost(post));
        // Unbookmarked there, it leaves the list on return
        View page = postPage(post);
        page.findViewById(R.id.btn_more_bottom_bar).performClick();
        act(page.findViewById(R.id.btn_bookmark));
        back(post, bookmarks);
        // The post unbookmarked on its own screen must be gone once bookmarks resumes.
        rows(list, 1);
        assertEquals("newer", shownPost(tap(bookmarks, list, "newer")));

        // Closed, neither the screen nor its list takes post events any more
        Object adapter = list.getAdapter();
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(bookmarks);
        assertFalse(EventBus.getDefault().isRegistered(bookmarks));
        assertFalse(EventBus.getDefault().isRegistered(adapter));
    }

    @Test
    public void aBookmarkMadeWhileTheListIsLoadingIsNoError() throws Exception {
        // The post is built from demo's server view, so the event carries the same post the
        // bookmarks list would hold.
        Post post = Post.fromJson(ServerData.view(server, "demo", ServerData.post(server, "smumod", "nus", "x")).toString());
        Activity main = login("demo", "password1");
        // Only the bookmarks request meets the stopped server, and is retried until the test ends
        settle();
        server.stop();
        click(main, R.id.drawer_bookmarks);
        // A BOOKMARK event arrives while the bookmarks list request is still failing, and the
        // driver's noEventErrors check must then pass.
        EventBus.getDefault().post(new PostEvent(PostEvent.Type.BOOKMARK, post));
        noEventErrors();
    }

    @Test
    public void noBookmarksSaysSo() throws Exception {
        Activity bookmarks = click(login("demo", "password1"), R.id.drawer_bookmarks);
        // Zero rows, and the empty message appears in their place.
        rows((ListView) bookmarks.findViewById(R.id.list), 0);
        assertTrue(visibleTexts(bookmarks).contains("No bookmarks... \nStart making some."));
    }

    @Test
    public void myActivityShowsEachPostsStateAndEveryTapOpensIt() throws Exception {
        ServerData.post(server, "demo", "nus", "still up");
        // The post to smu is rejected by smumod, so demo's activity has one live and one rejected
        // post.
        ServerData.reject(server, "smumod", ServerData.post(server, "demo", "smu", "taken down"));
        Activity activity = click(login("demo", "password1"), R.id.drawer_activity);
        ListView list = (ListView) activity.findViewById(R.id.list);
        rows(list, 2);
        assertTrue(texts(row(list, "still up")).contains("LIVE"));
        assertTrue(texts(row(list, "taken down")).contains("BANNED"));
        // The banned post is opened first, so a banned post must open just as a live one does.
        for (String content : new String[] {"taken down", "still up"}) {
            Activity post = tap(activity, list, content);
            assertTrue(post instanceof PostActivity);
            assertEquals(content, shownPost(post));
            back(post, activity);
        }
    }

    @Test
    public void noActivitySaysSo() throws Exception {
        Activity activity = click(login("demo", "password1"), R.id.drawer_activity);
        waitUntilShown(activity, "No activity... \nTime to get more 'active'.");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // laid out as on a device
    public void connectionsShowEveryListFromTheServerWithItsRowAction() throws Exception {
        // One relation of each kind is seeded: smumod follows demo, demo mutes smumod, and demo
        // follows nus and pins food.
        ServerData.relate(server, "smumod", "follow", "demo");
        ServerData.relate(server, "demo", "mute", "smumod");
        ServerData.follow(server, "demo", "nus");
        ServerData.pin(server, "demo", "food");
        Activity main = login("demo", "password1");
        Activity connections = click(main, R.id.drawer_connections);
        ViewGroup tabs = (ViewGroup) connections.findViewById(R.id.tab_host);
        // Six tabs, one per connection list, in the order of the expected texts below.
        assertEquals(6, tabs.getChildCount());
        tabs.getChildAt(3).performClick();
        // Tapping a tab moves the pager to the same index.
        assertEquals(3, pager(connections).getCurrentItem());

        // Tab order is followers, following, muted, blocked, communities and topics. Empty lists
        // show a message; the blocked tab's placeholder appears when nothing is blocked.
        String[] shown = {"@smumod\nFollow", "Oops, there seem to be none.", "@smumod\nMuted",
                "Coming soon!\nA list of people you hate will go here.", "@nus\nFollowing", "#food\nPinned"};
        for (int i = 0; i < 6; i++) {
            assertEquals(shown[i], listed(connections, i));
        }
        // Made again by the system, as after the app was in the background
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(connections, state);
        Activity again = Robolectric.buildActivity(ConnectionsActivity.class, connections.getIntent()).setup(state).get();
        assertEquals(shown[5], listed(again, 5));
        // Following a follower from the row puts them on the following list
        act(connectionPage(connections, 0).findViewById(R.id.connection_action_button));
        assertEquals("@smumod\nFollowing", listed(connections, 0));
        // Reopened from the drawer, the lists are fetched again, so smumod now also appears in the
        // following tab.
        connections = click(main, R.id.drawer_connections);
        assertEquals("@smumod\nFollowing", listed(connections, 1));
        // A follower without posts opens on his profile
        waitUntilShown(tap(connections, (ListView) connectionPage(connections, 0).findViewById(R.id.list), "@smumod"), "Nothing here yet.");
    }

    @Test
    public void eachConnectionRowUndoesItsRelation() throws Exception {
        ServerData.relate(server, "demo", "mute", "smumod");
        ServerData.relate(server, "demo", "block", "smumod");
        ServerData.follow(server, "demo", "nus");
        ServerData.pin(server, "demo", "food");
        Activity main = login("demo", "password1");
        Activity connections = click(main, R.id.drawer_connections);
        // listed is called before each tap so that the tab's list has loaded and its row button
        // exists. Tabs 2 to 5 are mute, block, community and topic.
        for (int i = 2; i < 6; i++) {
            listed(connections, i);
            act(connectionPage(connections, i).findViewById(R.id.connection_action_button));
        }
        // Each row now offers its action again instead of showing the relation.
        assertEquals("@smumod\nMute", listed(connections, 2));
        assertEquals("@smumod\nBlock", listed(connections, 3));
        assertEquals("@nus\nFollow", listed(connections, 4));
        assertEquals("#food\nPin", listed(connections, 5));
        // The unfollowed community also leaves the session's followed list.
        assertFalse(followed().contains(new Community(1, "nus")));

        connections = click(main, R.id.drawer_connections);
        for (int i = 2; i < 6; i++) {
            // After a reload every tab is empty; the blocked tab shows its placeholder, and the
            // others show the empty message.
            assertTrue(listed(connections, i).startsWith(i == 3 ? "Coming soon!" : "Oops"));
        }
    }

    @Test
    public void storeListsRewardsAndSharesTheInvitationLink() throws Exception {
        Activity store = click(login("demo", "password1"), R.id.drawer_store);
        ListView list = (ListView) store.findViewById(R.id.list);
        // The store has one reward, Invite friends.
        rows(list, 1);
        View reward = row(list, "Invite friends");
        // The invitation link is built from the session member's referral code, which matches the
        // web form the launcher accepts.
        String link = "https://app.example/invitation/" + FesserSession.current().fesser().getReferralCode();

        // The positive button copies the link and shows a toast.
        reward.findViewById(R.id.reward_positive_button).performClick();
        ClipboardManager clipboard = (ClipboardManager) store.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Referral Link copied", ShadowToast.getTextOfLatestToast());

        // The negative button starts a chooser that wraps an ACTION_SEND carrying the same link.
        reward.findViewById(R.id.reward_negative_button).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(link, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * The communities the session member follows, as the app keeps them after follows and
     * unfollows.
     */
    private static List<Community> followed() {
        return FesserSession.current().fesser().getCommunities().getCommunitiesFollowed();
    }

    /**
     * Waits until the list has an adapter whose count is exactly count; a count that only passes
     * by on its way is enough. idle follows, so queued main-thread work runs before callers read
     * the rows.
     */
    private static void rows(final ListView list, final int count) throws Exception {
        waitFor(count + " rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == count;
            }
        });
        idle();
    }

    /** The row on screen that shows the text. */
    private static View row(ListView list, String text) {
        // Only laid-out children are searched, so a row scrolled off screen is not found.
        // findViewsWithText matches text that contains the string, ignoring case, and the first
        // matching child wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<View>();
            list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** Taps the row that shows the text, as a finger does; returns the activity in front. */
    private Activity tap(Activity activity, ListView list, String text) {
        View row = row(list, text);
        // The position is taken from the row view, so headers before it are counted as the list
        // counts them.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        // follow returns whichever screen the click brought to the front.
        return follow(activity);
    }

    /** Clicks the button and waits for its request to end, with the button changed. */
    private static void act(final View button) throws Exception {
        final String before = state(button);
        assertTrue(button.performClick());
        waitFor("the request", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return button.isClickable() && !state(button).equals(before);
            }
        });
    }

    /**
     * The label plus the selection flag; a view that is not a TextView yields only " true" or "
     * false".
     */
    private static String state(View button) {
        return (button instanceof TextView ? ((TextView) button).getText() : "") + " " + button.isSelected();
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);
            texts.append(child.getVisibility() == View.VISIBLE ? texts(child) : "");
        }
        return texts.toString();
    }

    private static void pickRegion(Activity directory, String name) {
        directory.findViewById(R.id.btn_region).performClick();
        // idle lets the region dialog show before it is taken as the latest alert dialog.
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The item is clicked by its index among the dialog's items, so the name must match an
        // item exactly.
        shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(name));
    }

    private static ViewPager pager(Activity activity) {
        // Post screens keep their pages under post_pager; other screens, such as connections,
        // under pager.
        return (ViewPager) activity.findViewById(activity instanceof PostActivity ? R.id.post_pager : R.id.pager);
    }

    /** The page of the post on screen, once it has come. */
    private static View postPage(Activity post) throws Exception {
        // Waits for at least one page, then idles so the page fragment's view exists.
        // instantiateItem hands back the fragment for the current position.
        final ViewPager pager = pager(post);
        waitFor("the post", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pager.getAdapter().getCount() > 0;
            }
        });
        idle();
        return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
    }

    private static String shownPost(Activity post) throws Exception {
        return ((TextView) postPage(post).findViewById(R.id.post_title)).getText().toString();
    }

    private static View connectionPage(Activity connections, int tab) {
        // Gives the tab's page view without waiting for its list; listed is the one that waits.
        return ((Fragment) pager(connections).getAdapter().instantiateItem(pager(connections), tab)).getView();
    }

    /** What the tab's page shows once its list has come: the rows' texts, or the message. */
    private static String listed(Activity connections, int tab) throws Exception {
        // Waits only for the list to get an adapter, after which the page shows either rows or its
        // empty message. trim drops the last newline added by texts.
        final View page = connectionPage(connections, tab);
        waitFor("tab " + tab, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ListView) page.findViewById(R.id.list)).getAdapter() != null;
            }
        });
        idle();
        return texts(page).trim();
    }

    /** Back from the front screen: its result goes to the screen under it, which resumes. */
    private static void back(Activity front, Activity under) {
        // onBackPressed finishes the front screen, but the result must be handed over here: the
        // request is matched by the intent under last started for a result. This fits only screens
        // opened with startActivityForResult. The resume lets the screen under refresh as on a
        // real return.
        front.onBackPressed();
        shadowOf(under).receiveResult(shadowOf(under).getNextStartedActivityForResult().intent,
                shadowOf(front).getResultCode(), shadowOf(front).getResultIntent());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(under);
        idle();
    }
}
