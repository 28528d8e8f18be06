/*
 * Checks that following a community, pinning a topic, and following, muting or blocking a fesser
 * changes the button on the card or profile, the Connections screen and, for communities and
 * topics, the drawer's canvas pages. Each action goes through click then settle, which waits for
 * the server's answer before anything is read. connections opens Connections from the drawer; row
 * selects a tab and returns the row showing a name; action reads that row's button label and tap
 * clicks it and reads the label again after the server answers. ServerData.relate sets a relation
 * straight on the server for cases the app cannot make itself.
 */
package sg.landevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import sg.landevik.app.activities.ConnectionsActivity;
import sg.landevik.stub.ServerData;

/**
 * Following communities, pinning topics, following, muting and blocking fessers (J24 to J28).
 */
@RunWith(RobolectricTestRunner.class)
public class SocialTest extends AppDriver {

    @Test
    public void communityFollowedOnItsCardCanBeUnfollowedAndFollowedInConnections() throws Exception {
        Activity main = login("demo", "password1");
        trending(main);
        Activity nus = open(main, "@nus");
        click(nus, R.id.feed_card_community_follow_btn);
        settle();
        assertEquals("Unfollow", textOf(nus, R.id.feed_card_community_follow_btn));
        // The followed community is added after the fixed pages.
        assertEquals("landevik trending @nus", drawerPages(main));
        nus.onBackPressed();

        // A fresh Connections screen is opened after going back, so it lists the follow just made.
        View row = row(connections(main), "COMMUNITIES", "@nus");
        assertEquals("Following", action(row));
        // Each tap flips the follow, and the drawer drops and regains @nus to match.
        assertEquals("Follow", tap(row));
        assertEquals("landevik trending", drawerPages(main));
        assertEquals("Following", tap(row));
        assertEquals("landevik trending @nus", drawerPages(main));
    }

    @Test
    public void topicPinnedOnItsCardJoinsTheCanvasAndLeavesWhenUnpinned() throws Exception {
        Activity main = login("demo", "password1");
        trending(main);
        Activity food = open(main, "#food");
        click(food, R.id.feed_card_topic_pin_btn);
        settle();
        assertEquals("landevik trending #food", drawerPages(main));
        // In Connections the pinned topic is listed
        food.onBackPressed();
        // The pinned topic shows "Pinned" under the TOPICS tab.
        assertEquals("Pinned", action(row(connections(main), "TOPICS", "#food")));

        food = open(main, "#food");
        // The card opened again shows the pin count of 1 from this fesser and the button as Unpin.
        assertEquals("1", textOf(food, R.id.feed_card_topic_pins));
        assertEquals("Unpin", textOf(food, R.id.feed_card_topic_pin_btn));
        click(food, R.id.feed_card_topic_pin_btn);
        settle();
        assertEquals("Pin", textOf(food, R.id.feed_card_topic_pin_btn));
        assertEquals("landevik trending", drawerPages(main));
    }

    @Test
    @Config(qualifiers = "h900dp") // room for both posts
    public void fesserIsFollowedFromAPostAndUnfollowedOnTheProfile() throws Exception {
        ServerData.post(server, "smumod", "smu", "signed post");
        // Both posts come from the same author; only the signed one can be followed.
        ServerData.postAnonymously(server, "smumod", "smu", "anonymous post");
        Activity main = login("demo", "password1");
        trending(main);
        View feed = shown((ViewPager) main.findViewById(R.id.canvas_pager));
        click(main, postRow(feed, "anonymous post").findViewById(R.id.btn_follow));
        // The anonymous post's follow is refused on the spot with a toast, without a settle.
        assertEquals("You cannot follow an Anonymous user.", ShadowToast.getTextOfLatestToast());
        View follow = postRow(feed, "signed post").findViewById(R.id.btn_follow);
        click(main, follow);
        settle();
        // A followed fesser's button is shown selected.
        assertTrue(follow.isSelected());

        Activity smumod = open(main, "@smumod");
        // The one follower is the follow made from the post.
        assertEquals("1", textOf(smumod, R.id.profile_followers));
        assertEquals("Unfollow", textOf(smumod, R.id.btn_profile_follow));
        click(smumod, R.id.btn_profile_follow);
        settle();
        assertEquals("Follow", textOf(smumod, R.id.btn_profile_follow));
        // Refused by the server (smumod has blocked the user): the button goes back
        ServerData.relate(server, "smumod", "block", "demo");
        click(smumod, R.id.btn_profile_follow);
        settle();
        // The refused follow leaves the button on Follow and shows the server's message.
        assertEquals("Follow", textOf(smumod, R.id.btn_profile_follow));
        assertEquals("Unauthorized access", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fesserMutedOnTheProfileIsUnmutedInConnections() throws Exception {
        Activity main = login("demo", "password1");
        trending(main);
        Activity smumod = open(main, "@smumod");
        click(smumod, R.id.btn_profile_mute);
        settle();
        assertEquals("Unmute", textOf(smumod, R.id.btn_profile_mute));
        smumod.onBackPressed();

        View row = row(connections(main), "MUTED", "@smumod");
        assertEquals("Muted", action(row));
        assertEquals("Mute", tap(row));
        // Opening the profile again shows the unmute made in Connections.
        assertEquals("Mute", textOf(open(main, "@smumod"), R.id.btn_profile_mute));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn
    public void blockedFessersAreUnblockedAndBlockedInConnections() throws Exception {
        Activity main = login("demo", "password1");
        Activity connections = connections(main);
        tab(connections, "BLOCKED");
        // The BLOCKED tab shows this text while the list is empty.
        assertTrue(visibleTexts(connections).contains("Coming soon!\nA list of people you hate will go here."));

        // The app offers no way to block yet (the profile says "Coming soon"): the block was made
        // elsewhere
        ServerData.relate(server, "demo", "block", "smumod");
        // Connections is opened again so the list includes the block made on the server.
        View row = row(connections(main), "BLOCKED", "@smumod");
        assertEquals("Blocked", action(row));
        assertEquals("Block", tap(row));
        // A second tap blocks again.
        assertEquals("Blocked", tap(row));
    }


    private Activity connections(Activity main) throws Exception {
        Activity connections = click(main, R.id.drawer_connections);
        assertTrue(connections instanceof ConnectionsActivity);
        settle();
        return connections;
    }

    private static void tab(Activity connections, String title) throws Exception {
        TextView tab = (TextView) find(connections.findViewById(R.id.tab_host), title);
        // Each tab title must fit on one line.
        assertEquals(title + " on one line", 1, tab.getLineCount());
        tab.performClick();
        // frames lets the pager move to the tab before its page is read.
        frames(connections);
    }

    /** The tab's row that shows the name. */
    private static View row(Activity connections, String tab, String name) throws Exception {
        tab(connections, tab);
        // The view showing the name sits directly in the row that holds the action button.
        return (View) find(shown((ViewPager) connections.findViewById(R.id.pager)), name).getParent();
    }

    private static String action(View row) {
        return ((TextView) row.findViewById(R.id.connection_action_button)).getText().toString();
    }

    /** Taps the row's button and waits for the server's answer. */
    private static String tap(View row) throws Exception {
        row.findViewById(R.id.connection_action_button).performClick();
        settle();
        return action(row);
    }

    private static View postRow(View feed, String content) {
        View view = find(feed, content);
        // findViewById also looks at the view itself and its descendants, so the loop stops at the
        // nearest ancestor holding a follow button, the post's row.
        while (view.findViewById(R.id.btn_follow) == null) {
            view = (View) view.getParent();
        }
        return view;
    }
}
