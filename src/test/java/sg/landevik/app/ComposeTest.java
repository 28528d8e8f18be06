/*
 * Robolectric tests of the compose screen: a message field with mention suggestions, an anonymity
 * switch, and a target field that turns typed names into @ community tags. Text goes in one
 * character at a time through type, with the looper idled after each, so the app's text watchers
 * and filters see every step. waitFor polls for suggestions, toasts, the screen finishing and the
 * posts the server holds. closed replays what Android does when the compose screen finishes, so
 * the main screen has its result before its feed is checked.
 */
package sg.landevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;

import sg.landevik.core.Taggable;
import sg.landevik.core.post.Post;
import sg.landevik.stub.ServerData;

/**
 * Composing and publishing a confession (J30).
 */
@RunWith(RobolectricTestRunner.class)
public class ComposeTest extends AppDriver {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn
    public void confessionWithMentionIsPublishedAnonymouslyAndShownOnTheHomeFeed() throws Exception {
        Activity main = login("demo", "password1");
        final Activity compose = click(main, R.id.canvas_compose);
        EditText message = (EditText) compose.findViewById(R.id.post_message);
        message.requestFocus();
        // Ends on "@sm", so the mention list offers matches for it.
        type(message, "Failed my #exams again, ask @sm");
        ListView mentions = (ListView) compose.findViewById(R.id.mention_list);
        // Picking @smu replaces "@sm" with "@smu " and hides the list.
        pick(mentions, "@smu");
        assertEquals("Failed my #exams again, ask @smu ", message.getText().toString());
        assertTrue(!mentions.isShown());

        compose.findViewById(R.id.compose_anonymous_switch).performClick();
        TextView title = (TextView) compose.findViewById(R.id.title_navbar);
        assertEquals("Anonymous", title.getText().toString());
        // Lets the title be laid out, so getLayout is ready and measured with the native graphics
        // mode.
        idle();
        assertEquals("shown whole", 0, title.getLayout().getEllipsisCount(0));

        // The '@' is put in by the field; one community at most
        AutoCompleteTextView target = (AutoCompleteTextView) compose.findViewById(R.id.post_targets);
        target.requestFocus();
        // Only "smu" is typed; the field puts the '@' in front of it.
        type(target, "smu");
        assertEquals("@smu", target.getText().toString());
        target(target, "@smu");
        // A second community, ended by its comma; the server's record below holds only @smu.
        type(target, "nus,");

        click(compose, R.id.btn_post);
        waitFor("the post to be sent", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return compose.isFinishing();
            }
        });
        closed(compose, main);
        final ListView feed = (ListView) main.findViewById(R.id.canvas_feed);
        waitFor("the post on the home feed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // One item: the new post, the only post on the server.
                return feed.getAdapter().getCount() == 1;
            }
        });
        assertEquals("Failed my #exams again, ask @smu", ((Post) feed.getAdapter().getItem(0)).getContent().trim());
        // The server's record of the post: its content, the anonymous mark, the target community
        // and the hashtag.
        assertEquals(Arrays.asList("Failed my #exams again, ask @smu (anonymous) @smu #exams"), ServerData.posts(server));

        // Published, so no draft is left
        assertEquals("", ((TextView) click(main, R.id.canvas_compose).findViewById(R.id.post_message)).getText().toString());
    }

    @Test
    public void draftIsKeptOnLeavingAndPagesStartWithTheirTopicOrCommunity() throws Exception {
        Activity main = login("demo", "password1");
        Activity compose = click(main, R.id.canvas_compose);
        compose.findViewById(R.id.post_message).requestFocus();
        // Focused first, as the field must be for typing.
        type((TextView) compose.findViewById(R.id.post_message), "I never told anyone, @demo");
        // Leaving by the back button keeps the text as a draft.
        click(compose, R.id.btn_back);
        closed(compose, main);
        compose = click(main, R.id.canvas_compose);
        assertEquals("I never told anyone, @demo", ((TextView) compose.findViewById(R.id.post_message)).getText().toString());

        // A topic page starts the text with its hashtag, the draft notwithstanding
        compose = click(launch("landevik://topics/food"), R.id.canvas_compose);
        assertEquals("#food", ((TextView) compose.findViewById(R.id.post_message)).getText().toString());

        // A community page's post button starts with the community as the target
        final Activity page = launch("landevik://communities/nus");
        waitFor("the community card", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View button = page.findViewById(R.id.feed_card_community_post_btn);
                return button != null && button.hasOnClickListeners();
            }
        });
        compose = click(page, R.id.feed_card_community_post_btn);
        // What is sent is the draft with @nus as the target, as the server's record below shows.
        click(compose, R.id.btn_post);
        waitFor("the post", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ServerData.posts(server).equals(Arrays.asList("I never told anyone, @demo @nus"));
            }
        });
    }

    @Test
    public void checksShowTheirMessagesAndSendNothing() throws Exception {
        final Activity compose = click(login("demo", "password1"), R.id.canvas_compose);
        EditText message = (EditText) compose.findViewById(R.id.post_message);
        AutoCompleteTextView target = (AutoCompleteTextView) compose.findViewById(R.id.post_targets);
        message.requestFocus();
        type(message, "#exams hello");
        // No target yet: the toast shows and the focus moves to the target field, checked next.
        post(compose, "Set a target community");
        assertTrue(target.hasFocus());

        // Pasted, each word becomes a tag in lower case, with its '@'
        target.getEditableText().append("Zz-Top Yyy");
        assertEquals("@zztop @yyy", target.getText().toString());
        target.getEditableText().clear();
        target.getEditableText().append(new SpannableStringBuilder("Zz-Top Yyy"));
        assertEquals("@zztop @yyy", target.getText().toString());
        target.getEditableText().clear();

        // No community has that name, so the typed text is the token; the server refuses it
        type(target, "zzz,");
        post(compose, "No such community");
        // Deleting the token leaves no target
        target.getEditableText().delete(target.length() - 1, target.length());
        post(compose, "Set a target community");

        type(target, "smu");
        target(target, "@smu");
        // "#exams hello" is 12 characters; 4989 more make 5001, over the limit of 5000, so the
        // field shows its toast.
        message.getEditableText().append(new String(new char[4989]).replace('\0', 'a'));
        assertEquals("Maximum post length reached", ShadowToast.getTextOfLatestToast());
        post(compose, "Confession too long. 5000 characters or less");
        message.getEditableText().clear();
        post(compose, "The post cannot be empty");

        // Only what is on screen now is sent
        type(message, "#love at last");
        // No message is expected, so nothing is awaited here; the wait below checks that the
        // screen finishes.
        post(compose, null);
        waitFor("the post to be sent", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return compose.isFinishing();
            }
        });
        assertEquals(Arrays.asList("#love at last @smu #love"), ServerData.posts(server));
    }

    /** Taps Post and waits for the message, if one is expected. */
    private static void post(Activity compose, final String message) throws Exception {
        // Clears earlier toasts so one with the same text from an earlier tap cannot end the wait.
        ShadowToast.reset();
        compose.findViewById(R.id.btn_post).performClick();
        if (message != null) {
            waitFor(message, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return message.equals(ShadowToast.getTextOfLatestToast());
                }
            });
        }
    }

    /** Android's part once a screen has finished: its result goes to the one below, and it is destroyed. */
    private static void closed(Activity screen, Activity below) {
        assertTrue(screen.isFinishing());
        // Hands the finished screen's result code and intent to the screen below, as Android does
        // when it resumes that screen, before destroying the finished one.
        shadowOf(below).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(screen);
    }

    /** Waits for the suggestions to be the community alone, then ends the entry with a comma. */
    private static void target(final AutoCompleteTextView field, final String tag) throws Exception {
        waitFor("the suggestion " + tag, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Exactly one suggestion, and its tag is the one asked for, so the comma commits
                // that community.
                return field.getAdapter().getCount() == 1 && ((Taggable) field.getAdapter().getItem(0)).getTag().equals(tag);
            }
        });
        type(field, ",");
    }

    /** Waits for the suggestion with the tag on screen and taps it. */
    private static void pick(final ListView list, final String tag) throws Exception {
        // An array lets the anonymous Callable record the position it finds.
        final int[] at = {-1};
        waitFor("the suggestion " + tag, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Checks isShown on each pass, so a hidden list never matches; with several
                // matches the last one wins.
                for (int i = 0; list.isShown() && i < list.getCount(); i++) {
                    if (((Taggable) list.getItemAtPosition(i)).getTag().equals(tag)) {
                        at[0] = i;
                    }
                }
                return at[0] >= 0;
            }
        });
        // The row is built from the adapter so a view can be passed as the tapped one.
        list.performItemClick(list.getAdapter().getView(at[0], null, list), at[0], at[0]);
    }

    /** Types the text one character at a time, as a keyboard does. */
    private static void type(TextView field, String text) {
        for (char c : text.toCharArray()) {
            // Appending a character at a time fires the text watchers as a keyboard would; idling
            // runs what they post before the next one.
            field.getEditableText().append(c);
            idle();
        }
    }
}
