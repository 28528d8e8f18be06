/*
 * Robolectric tests of the post screen: opening from a feed or by id, votes and their rollback,
 * moderation, refess, bookmarks, flags, copy and share, and the links inside a post. openRow waits
 * until a feed has laid out the wanted row, clicks it and returns the screen in front. page waits
 * for the post pager and returns the current page's view. serverHas builds a condition for waitFor
 * that reads a field of the post from the stub server as a given viewer. clocks counts live timer
 * threads, so a test can see the post times tick and stop.
 */
package sg.landevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.internal.NativeProtocol;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import sg.landevik.app.activities.DisplayActivity;
import sg.landevik.app.activities.PostActivity;
import sg.landevik.app.activities.WebBrowserActivity;
import sg.landevik.stub.ServerData;

/**
 * The post screen and its actions (J31 to J38, J43).
 */
@RunWith(RobolectricTestRunner.class)
public class PostsTest extends AppDriver {

    @Test
    public void feedRowOpensThePostAmongThePagesPosts() throws Exception {
        ServerData.follow(server, "demo", "nus");
        ServerData.post(server, "smumod", "nus", "first");
        ServerData.post(server, "smumod", "nus", "second");
        Activity main = login("demo", "password1");
        // The timer count before the post screen opens is the baseline for the clock checks below.
        final int clocks = clocks();
        // Row 1 is the newest post, "second", so the feed lists newest first.
        Activity post = openRow(main, 1);
        assertTrue(post instanceof PostActivity);
        View page = page(post);
        assertEquals("smumod @nus second", text(page, R.id.tv_feed_item_author) + " " + text(page, R.id.tv_feed_item_source) + " " + text(page, R.id.post_title));

        ((ViewPager) post.findViewById(R.id.post_pager)).setCurrentItem(1);
        assertEquals("first", text(page(post), R.id.post_title));
        // The young posts' times tick while they show, and stop when the screen leaves
        assertTrue(clocks() > clocks);
        // Pausing the screen must stop its timers; the wait ends once the count drops to the
        // baseline.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(post);
        waitFor("the clocks to stop", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return clocks() <= clocks;
            }
        });

        // By id, as a notification or a link opens it: an unknown post closes the screen
        main.startActivity(new Intent(main, PostActivity.class).putExtra("post_id", "99"));
        // follow returns the PostActivity started by id, which must finish by itself.
        final Activity missing = follow(main);
        waitFor("the failure", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return missing.isFinishing();
            }
        });
        assertEquals("Post not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void votesMoveTheCountsAndAFailedVoteRollsBack() throws Exception {
        String id = arrange("nus");
        final View page = page(openRow(login("demo", "password1"), 1));
        final TextView yes = (TextView) page.findViewById(R.id.btn_true), no = (TextView) page.findViewById(R.id.btn_false);
        // The counts change right away, before the server answers.
        yes.performClick();
        assertEquals("1 0", yes.getText() + " " + no.getText());
        waitFor("the vote", serverHas("demo", id, "tf_vote", "1"));

        // The meter gives the labels back, and the other side takes the vote
        page.findViewById(R.id.post_voting_buttons).performClick();
        // After the meter is tapped, False takes demo's vote and the counts move from "1 0" to "0
        // 1".
        no.performClick();
        assertEquals("0 1", yes.getText() + " " + no.getText());
        waitFor("the second vote", serverHas("demo", id, "tf_vote", "-1"));

        // The second vote's answer is handed on before the vote that meets the stopped server
        settle();
        server.stop();
        // Tapping the meter gives the labels back, then the True vote goes to the stopped server.
        page.findViewById(R.id.post_voting_buttons).performClick();
        yes.performClick();
        waitFor("the failure", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Failed to vote.".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // After the rollback the buttons show their labels again and not counts.
        assertEquals("True False", yes.getText() + " " + no.getText());
        // The False vote is back: tapping False again only shows its meter
        no.performClick();
        // Tapping False only shows the meter with the restored "0 1", so the earlier False vote is
        // in place again.
        assertEquals("0 1", yes.getText() + " " + no.getText());
    }

    @Test
    public void aFeedRowsFailedVoteRollsBackAfterTheRowHasScrolledAway() throws Exception {
        ServerData.follow(server, "demo", "nus");
        // Eight posts, "post 0" to "post 7"; the feed lists newest first, so "post 0" is at the
        // bottom.
        for (int i = 0; i < 8; i++) {
            ServerData.post(server, "smumod", "nus", "post " + i);
        }
        Activity main = login("demo", "password1");
        final ListView feed = (ListView) main.findViewById(R.id.canvas_feed);
        waitFor("the feed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return feed.getAdapter() != null && feed.getAdapter().getCount() == 8;
            }
        });
        // Scrolling to the end, then frames, lays out the last row so its view can be taken.
        feed.setSelection(8);
        frames(main);
        View last = feed.getChildAt(feed.getChildCount() - 1);
        assertEquals("post 0", text(last, R.id.feed_item_body));
        settle();
        server.stop();
        // The vote goes to the stopped server, then the feed scrolls back, so the voted row has
        // left the screen before the failure returns.
        last.findViewById(R.id.btn_true).performClick();
        feed.setSelection(0);
        frames(main);
        // The rollback runs after the row has gone, and the failure toast must still come.
        waitFor("the failure", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Failed to vote.".equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void moderatorAcceptsOrRejectsOpenPostsOfHisCommunity() throws Exception {
        // smumod follows both communities. demo posts once to nus and twice to smu, spam before
        // fine, so fine is newest.
        ServerData.follow(server, "smumod", "nus");
        ServerData.follow(server, "smumod", "smu");
        ServerData.post(server, "demo", "nus", "plain");
        String spam = ServerData.post(server, "demo", "smu", "spam");
        String fine = ServerData.post(server, "demo", "smu", "fine");
        Activity main = login("smumod", "moderator1");
        Activity post = openRow(main, 1);
        View page = page(post);
        TextView accept = (TextView) page.findViewById(R.id.btn_true);
        // As moderator, smumod sees Accept and Reject on an open post of his community, and its
        // author name in white.
        assertEquals("Accept Reject", accept.getText() + " " + ((TextView) page.findViewById(R.id.btn_false)).getText());
        assertEquals(Color.WHITE, ((TextView) page.findViewById(R.id.tv_feed_item_author)).getCurrentTextColor());
        accept.performClick();
        // Once accepted, the buttons go back to True, and the server keeps ar_vote 1 with the post
        // no longer open.
        waitFor("the verdict", shows(accept, "True"));
        assertEquals("1", ServerData.view(server, "smumod", fine).get("ar_vote").getAsString());
        assertFalse(ServerData.view(server, "smumod", fine).get("open").getAsBoolean());

        ((ViewPager) post.findViewById(R.id.post_pager)).setCurrentItem(1);
        page(post).findViewById(R.id.btn_false).performClick();
        waitFor("the rejection", serverHas("smumod", spam, "ar_vote", "-1"));

        // nus has no moderators: its posts are only voted on
        ((ViewPager) post.findViewById(R.id.post_pager)).setCurrentItem(2);
        // Page 2 is the nus post.
        assertEquals("True", text(page(post), R.id.btn_true));
        // Opened again, the accepted post is no longer open to moderation
        assertEquals("True", text(page(openRow(main, 1)), R.id.btn_true));
    }

    @Test
    public void refessOnce() throws Exception {
        String id = arrange("nus");
        Activity main = login("demo", "password1");
        Activity post = openRow(main, 1);
        View refess = page(post).findViewById(R.id.btn_refess);
        // A refess sets the server's is_refessed and selects the button.
        refess.performClick();
        waitFor("the refess", serverHas("demo", id, "is_refessed", "true"));
        assertTrue(refess.isSelected());

        post.finish();
        // On a second opening the refess is refused with a toast, and the server's count stays at
        // 1.
        page(openRow(main, 1)).findViewById(R.id.btn_refess).performClick();
        assertEquals("You already refessed this.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ServerData.view(server, "demo", id).get("refesses").getAsInt());
    }

    @Test
    public void bookmarkedPostsOpenFromBookmarks() throws Exception {
        // "a post" is posted before "newer", so in the feed it is row 2 and "newer" is row 1.
        String id = arrange("nus");
        ServerData.post(server, "smumod", "nus", "newer");
        Activity main = login("demo", "password1");
        View bookmark = page(openRow(main, R.id.canvas_feed, 2)).findViewById(R.id.btn_bookmark);
        bookmark.performClick();
        waitFor("the bookmark", serverHas("demo", id, "is_saved", "true"));
        assertTrue(bookmark.isSelected());
        // "newer" is bookmarked last.
        page(openRow(main, R.id.canvas_feed, 1)).findViewById(R.id.btn_bookmark).performClick();

        // The newest bookmark comes first
        Activity post = openRow(click(main, R.id.drawer_bookmarks), R.id.list, 2);
        View page = page(post);
        assertEquals("a post", text(page, R.id.post_title));
        page.findViewById(R.id.btn_bookmark).performClick();
        // Unbookmarking from the post screen clears is_saved on the server.
        waitFor("the unbookmark", serverHas("demo", id, "is_saved", "false"));
    }

    @Test
    public void flagAPostOnceWithAReason() throws Exception {
        String id = arrange("nus");
        final View flag = page(openRow(login("demo", "password1"), 1)).findViewById(R.id.btn_flag_post);
        flag.performClick();
        // idle lets the flag dialog show before it is taken.
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Send stays disabled until a reason is picked.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // Picks the reason at list position 1, which enables Send, so its performClick returns
        // true.
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(1), 1, 1);
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        waitFor("the flag", serverHas("demo", id, "is_flagged", "true"));
        // The button is selected only after the server has the flag, so the wait runs separately.
        waitFor("the flagged button", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return flag.isSelected();
            }
        });
        flag.performClick();
        // A second flag is refused with a toast.
        assertEquals("You have already flagged this post.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void copyLinkAndShare() throws Exception {
        String id = arrange("nus");
        Activity post = openRow(login("demo", "password1"), 1);
        View page = page(post);
        page.findViewById(R.id.btn_copy_url).performClick();
        ClipboardManager clipboard = (ClipboardManager) post.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied link uses the web host and the post id.
        assertEquals("https://app.example/posts/" + id, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("URL copied", ShadowToast.getTextOfLatestToast());

        // Android grants the manifest's INTERNET at install; the Facebook SDK checks it
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);

        page.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share button starts a chooser that wraps a text/plain ACTION_SEND whose text is the
        // post link.
        assertEquals(Intent.ACTION_CHOOSER + " " + Intent.ACTION_SEND + " text/plain", chooser.getAction() + " " + send.getAction() + " " + send.getType());
        assertEquals("https://app.example/posts/" + id, send.getStringExtra(Intent.EXTRA_TEXT));

        page.findViewById(R.id.btn_sharefacebook_bottom_bar).performClick();
        // The Facebook button starts the SDK's activity; its feed parameters carry the link and a
        // name naming the author and the community.
        Activity facebook = follow(post);
        Bundle feed = facebook.getIntent().getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params");
        assertEquals("https://app.example/posts/" + id + " Fesser smumod posted to National University of Singapore...",
                feed.getString("link") + " " + feed.getString("name"));
        // Offline, Facebook's page does not load: the dialog ends in an error the post screen ignores
        WebView web = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        // A host lookup error is fed to the dialog's web client, as when Facebook's page can't
        // load offline.
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", "https://m.facebook.com/dialog/feed");
        assertTrue(facebook.isFinishing());
        // The failed dialog's result is handed to the post screen, which must stay open.
        shadowOf(post).receiveResult(facebook.getIntent(), shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
        assertFalse(post.isFinishing());
        // A share that goes through is logged on the server with its network
        page.findViewById(R.id.btn_sharefacebook_bottom_bar).performClick();
        facebook = follow(post);
        // An OK result built by the SDK's NativeProtocol, with an empty bundle and no error,
        // stands for a completed share.
        shadowOf(post).receiveResult(facebook.getIntent(), Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(facebook.getIntent(), new Bundle(), null));
        settle();
        // After settle the server lists one share, on facebook.
        assertEquals("[facebook]", ServerData.shares(server, id).toString());
    }

    @Test
    public void linksInAPostOpenTheirPageOrTheBrowser() throws Exception {
        ServerData.follow(server, "demo", "nus");
        // The post text holds a mention, a topic and a web link, each tapped below.
        ServerData.post(server, "smumod", "nus", "ask @demo about #food at https://example.com/menu");
        TextView content = (TextView) page(openRow(login("demo", "password1"), 1)).findViewById(R.id.post_title);
        tap(content, "@demo");
        assertEquals("@demo", started(DisplayActivity.class).getStringExtra(DisplayActivity.EXTRA_TAG_NAME));
        tap(content, "#food");
        // The topic extra is only required to contain "food".
        assertTrue(started(DisplayActivity.class).getStringExtra(DisplayActivity.EXTRA_TOPIC).contains("food"));
        tap(content, "https://example.com/menu");
        // A web link opens the in-app browser with the url extra.
        assertEquals("https://example.com/menu", started(WebBrowserActivity.class).getStringExtra("url"));
    }

    /** Taps the link over the text, as LinkMovementMethod does. */
    private static void tap(TextView view, String text) {
        int at = view.getText().toString().indexOf(text);
        ((Spanned) view.getText()).getSpans(at, at + text.length(), ClickableSpan.class)[0].onClick(view);
    }

    /**
     * Takes the next activity the application started and checks its class name.
     */
    private static Intent started(Class<?> activity) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(activity.getName(), next.getComponent().getClassName());
        return next;
    }

    /** One post to the community by smumod, followed by demo; returns its id. */
    private String arrange(String community) {
        ServerData.follow(server, "demo", community);
        return ServerData.post(server, "smumod", community, "a post");
    }

    /**
     * The server view is read again on each poll, and the field is compared as a string, so
     * booleans compare as "true" or "false".
     */
    private Callable<Boolean> serverHas(final String viewer, final String id, final String field, final String value) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ServerData.view(server, viewer, id).get(field).getAsString().equals(value);
            }
        };
    }

    /**
     * A waitFor condition met once the view's text equals the text exactly.
     */
    static Callable<Boolean> shows(final TextView view, final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.getText().toString().equals(text);
            }
        };
    }

    /** Taps the row of the home feed (1 is the first post, under the header) once it has loaded. */
    private Activity openRow(Activity main, final int row) throws Exception {
        return openRow(main, R.id.canvas_feed, row);
    }

    /**
     * row indexes the list's laid-out children, so the wait needs more than row children; the row
     * index also serves as the item id. follow returns the screen the click opened.
     */
    private Activity openRow(Activity main, int list, final int row) throws Exception {
        final ListView feed = (ListView) main.findViewById(list);
        waitFor("the feed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return feed.getAdapter() != null && feed.getChildCount() > row;
            }
        });
        feed.performItemClick(feed.getChildAt(row), row, row);
        return follow(main);
    }

    /** The view of the post on screen in a PostActivity, once it has loaded. */
    static View page(Activity post) throws Exception {
        final ViewPager pager = (ViewPager) post.findViewById(R.id.post_pager);
        waitFor("the post", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pager.getAdapter().getCount() > 0;
            }
        });
        return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
    }

    /**
     * Depth-first, root first, returning the first view of the type, or null when none matches.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The timers that tick the times shown on posts. */
    private static int clocks() {
        int clocks = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            clocks += thread.getName().startsWith("Timer-") && thread.isAlive() ? 1 : 0;
        }
        return clocks;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
