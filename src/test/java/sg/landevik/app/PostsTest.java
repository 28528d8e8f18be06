package sg.landevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import sg.landevik.app.activities.PostActivity;
import sg.landevik.stub.ServerData;

/**
 * The post screen and its actions (J31 to J38, J43).
 */
@RunWith(RobolectricTestRunner.class)
public class PostsTest extends AppDriver {

    @Before
    public void grantInternet() {
        // Android grants the manifest's normal permissions at install; the Facebook SDK checks it
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
    }

    @Test
    public void feedRowOpensThePostAmongThePagesPosts() throws Exception {
        ServerData.follow(server, "demo", "nus");
        ServerData.post(server, "smumod", "nus", "first");
        ServerData.post(server, "smumod", "nus", "second");
        Activity post = openRow(login("demo", "password1"), 1);
        assertTrue(post instanceof PostActivity);
        View page = page(post);
        assertEquals("smumod @nus second", text(page, R.id.tv_feed_item_author) + " " + text(page, R.id.tv_feed_item_source) + " " + text(page, R.id.post_title));

        ((ViewPager) post.findViewById(R.id.post_pager)).setCurrentItem(1);
        assertEquals("first", text(page(post), R.id.post_title));
    }

    @Test
    public void votesMoveTheCountsAndAFailedVoteRollsBack() throws Exception {
        String id = arrange("nus");
        final View page = page(openRow(login("demo", "password1"), 1));
        final TextView yes = (TextView) page.findViewById(R.id.btn_true), no = (TextView) page.findViewById(R.id.btn_false);
        yes.performClick();
        assertEquals("1 0", yes.getText() + " " + no.getText());
        waitFor("the vote", serverHas("demo", id, "tf_vote", "1"));

        // The meter gives the labels back, and the other side takes the vote
        page.findViewById(R.id.post_voting_buttons).performClick();
        no.performClick();
        assertEquals("0 1", yes.getText() + " " + no.getText());
        waitFor("the second vote", serverHas("demo", id, "tf_vote", "-1"));

        server.stop();
        page.findViewById(R.id.post_voting_buttons).performClick();
        yes.performClick();
        waitFor("the failure", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Failed to vote.".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals("True False", yes.getText() + " " + no.getText());
        // The False vote is back: tapping False again only shows its meter
        no.performClick();
        assertEquals("0 1", yes.getText() + " " + no.getText());
    }

    @Test
    public void moderatorAcceptsOrRejectsOpenPostsOfHisCommunity() throws Exception {
        ServerData.follow(server, "smumod", "nus");
        ServerData.follow(server, "smumod", "smu");
        String plain = ServerData.post(server, "demo", "nus", "plain");
        String spam = ServerData.post(server, "demo", "smu", "spam");
        String fine = ServerData.post(server, "demo", "smu", "fine");
        Activity post = openRow(login("smumod", "moderator1"), 1);
        View page = page(post);
        TextView accept = (TextView) page.findViewById(R.id.btn_true);
        assertEquals("Accept Reject", accept.getText() + " " + ((TextView) page.findViewById(R.id.btn_false)).getText());
        accept.performClick();
        waitFor("the verdict", shows(accept, "True"));
        assertEquals("1", ServerData.view(server, "smumod", fine).get("ar_vote").getAsString());
        assertFalse(ServerData.view(server, "smumod", fine).get("open").getAsBoolean());

        ((ViewPager) post.findViewById(R.id.post_pager)).setCurrentItem(1);
        page(post).findViewById(R.id.btn_false).performClick();
        waitFor("the rejection", serverHas("smumod", spam, "ar_vote", "-1"));

        // nus has no moderators: its posts are only voted on
        ((ViewPager) post.findViewById(R.id.post_pager)).setCurrentItem(2);
        assertEquals("True", ((TextView) page(post).findViewById(R.id.btn_true)).getText().toString());
        assertEquals("0", ServerData.view(server, "smumod", plain).get("ar_vote").getAsString());
    }

    @Test
    public void refessOnce() throws Exception {
        String id = arrange("nus");
        Activity main = login("demo", "password1");
        Activity post = openRow(main, 1);
        View refess = page(post).findViewById(R.id.btn_refess);
        refess.performClick();
        waitFor("the refess", serverHas("demo", id, "is_refessed", "true"));
        assertTrue(refess.isSelected());

        post.finish();
        page(openRow(main, 1)).findViewById(R.id.btn_refess).performClick();
        assertEquals("You already refessed this.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ServerData.view(server, "demo", id).get("refesses").getAsInt());
    }

    /** One post to the community by smumod, followed by demo; returns its id. */
    private String arrange(String community) {
        ServerData.follow(server, "demo", community);
        return ServerData.post(server, "smumod", community, "a post");
    }

    private Callable<Boolean> serverHas(final String viewer, final String id, final String field, final String value) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ServerData.view(server, viewer, id).get(field).getAsString().equals(value);
            }
        };
    }

    private static Callable<Boolean> shows(final TextView view, final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.getText().toString().equals(text);
            }
        };
    }

    /** Taps the row of the home feed (1 is the first post) once the feed has loaded. */
    private Activity openRow(Activity main, final int row) throws Exception {
        final ListView feed = (ListView) main.findViewById(R.id.canvas_feed);
        waitFor("the feed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return feed.getAdapter() != null && feed.getChildCount() > row;
            }
        });
        feed.performItemClick(feed.getChildAt(row), row, row);
        return follow(main);
    }

    /** The view of the post on screen in a PostActivity. */
    static View page(Activity post) {
        ViewPager pager = (ViewPager) post.findViewById(R.id.post_pager);
        return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
