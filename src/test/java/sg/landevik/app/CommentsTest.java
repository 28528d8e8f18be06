/*
 * Robolectric tests of a post's comments screen: each test puts a post and comments on the server
 * through ServerData, logs in as demo, opens the post and reads the comments list through its
 * adapter. The list's first item is a header row (count and load-more), so n comments make n + 1
 * items and the k-th comment sits at position k. Hearts, flags and new comments reach the screen
 * asynchronously, so checks poll with waitFor until the views show the result.
 */
package sg.landevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sg.landevik.app.PostsTest.page;
import static sg.landevik.app.PostsTest.shows;
import static sg.landevik.app.PostsTest.text;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import sg.landevik.app.activities.PostActivity;
import sg.landevik.core.comment.Comment;
import sg.landevik.stub.ServerData;

/**
 * The comments of a post (J39 to J42).
 */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest extends AppDriver {

    @Test
    public void postOpenedAtACommentShowsItsComments() throws Exception {
        // One "first", nineteen "more" and one "second" make 21 comments, with second the newest.
        String id = ServerData.postAnonymously(server, "smumod", "nus", "a post");
        ServerData.comment(server, "smumod", id, "first");
        for (int i = 0; i < 19; i++) {
            ServerData.comment(server, "demo", id, "more");
        }
        long second = Long.parseLong(ServerData.comment(server, "smumod", id, "second"));
        Activity main = login("demo", "password1");
        // As MainActivity opens a tapped notification of a comment
        main.startActivity(new Intent(main, PostActivity.class).putExtra("post_id", id).putExtra("comment_id", second));
        View page = page(follow(main));
        assertEquals(View.VISIBLE, page.findViewById(R.id.comments_screen).getVisibility());
        // 20 comments means 21 items with the header, as the server sends 20 at a time.
        ListView list = comments(page, 20);
        assertEquals("20 of 21 comments", text(row(list, 0), R.id.comments_header));
        // The server answers 20 at a time; the oldest comes with the earlier ones
        row(list, 0).findViewById(R.id.comment_header_load_more).performClick();
        list = comments(page, 21);
        assertEquals("21 of 21 comments", text(row(list, 0), R.id.comments_header));
        // The author of an anonymous post stays anonymous in its comments
        assertEquals("Anonymous first", text(row(list, 1), R.id.comment_userTV) + " " + text(row(list, 1), R.id.comment_comment));
        assertEquals("@demo more", text(row(list, 2), R.id.comment_userTV) + " " + text(row(list, 2), R.id.comment_comment));
        // Position 21 is the last row, so the newest comment, the one the screen was opened at, is
        // at the end.
        assertEquals(second, ((Comment) list.getAdapter().getItem(21)).getId());
    }

    @Test
    public void addACommentAndTheCountGoesUp() throws Exception {
        // demo follows nus, so the post shows on demo's home feed where openComments picks it.
        ServerData.follow(server, "demo", "nus");
        String id = ServerData.post(server, "smumod", "nus", "a post");
        Activity main = login("demo", "password1");
        View page = openComments(main);
        // With no comments the header row alone is listed and carries the empty message.
        assertEquals("No comments yet. Be the first!", text(row(comments(page, 0), 0), R.id.comment_header_load_more));
        page.findViewById(R.id.new_comment_btn).performClick();
        // An empty field sends nothing, only the toast.
        assertEquals("Comment field is empty", ShadowToast.getTextOfLatestToast());

        TextView field = (TextView) page.findViewById(R.id.new_comment_et);
        field.setText("hello");
        page.findViewById(R.id.new_comment_btn).performClick();
        ListView list = comments(page, 1);
        assertEquals("hello", text(row(list, 1), R.id.comment_comment));
        assertEquals("1 of 1 comments", text(row(list, 0), R.id.comments_header));
        // The field is emptied once the comment is posted.
        assertEquals("", field.getText().toString());
        assertEquals(1, ServerData.view(server, "demo", id).get("total_comments").getAsInt());
        ListView feed = (ListView) main.findViewById(R.id.canvas_feed);
        // Row 0 of the home feed is rebuilt from its adapter, so the count shown is the one the
        // feed now holds.
        assertEquals("1", text(feed.getAdapter().getView(0, null, feed), R.id.post_comments_count));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // laid out as on a device
    public void heartAndUnheartAComment() throws Exception {
        final long id = arrangeComment();
        Activity main = login("demo", "password1");
        View row = row(comments(openComments(main), 1), 1);
        final TextView hearts = (TextView) row.findViewById(R.id.comment_heartCount);
        row.findViewById(R.id.comment_heartImg).performClick();
        // Tapping the heart image hearts the comment; the wait ends when the count text reads "1
        // hearts".
        waitFor("the heart", shows(hearts, "1 hearts"));
        assertTrue(ServerData.commentView(server, "demo", id).get("is_hearted").getAsBoolean());
        // The count text is tappable too, and the second tap takes the heart off.
        hearts.performClick();
        waitFor("the unheart", shows(hearts, "0 hearts"));
        assertEquals(0, ServerData.commentView(server, "demo", id).get("hearts").getAsInt());
        // The author, who has no posts, opens on his profile
        waitUntilShown(click(main, row.findViewById(R.id.comment_userTV)), "Nothing here yet.");
    }

    @Test
    public void flagACommentOnce() throws Exception {
        final long id = arrangeComment();
        View row = row(comments(openComments(login("demo", "password1")), 1), 1);
        final View flag = row.findViewById(R.id.comment_flagImg);
        flag.performClick();
        waitFor("the flag", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait ends when the flag has no click listener any more.
                return shadowOf(flag).getOnClickListener() == null;
            }
        });
        assertTrue(flag.isSelected() && ServerData.commentView(server, "demo", id).get("is_flagged").getAsBoolean());
        // Flagging is one-way: the "Flag" label does nothing any more
        row.findViewById(R.id.comment_flag_count).performClick();
        // Lets any work the tap queued run before the state is read.
        idle();
        assertTrue(flag.isSelected());
    }

    /** A comment by smumod on demo's post in nus, which demo follows; returns its id. */
    private long arrangeComment() {
        ServerData.follow(server, "demo", "nus");
        return Long.parseLong(ServerData.comment(server, "smumod", ServerData.post(server, "demo", "nus", "a post"), "nice"));
    }

    /** Opens the first post of the home feed and its comments; returns the post's view. */
    private View openComments(Activity main) throws Exception {
        final ListView feed = (ListView) main.findViewById(R.id.canvas_feed);
        waitFor("the feed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Child 0 is the feed's header, so a second child means the first post is on
                // screen.
                return feed.getChildCount() > 1;
            }
        });
        // Position 1 is the first post; its view is passed as the tapped row.
        feed.performItemClick(feed.getChildAt(1), 1, 1);
        View page = page(follow(main));
        // The post opens without its comments; the bottom bar button shows them.
        page.findViewById(R.id.btn_comment_bottom_bar).performClick();
        return page;
    }

    /** The row as the list shows it when scrolled to it. */
    private static View row(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row from its data, whatever the list
        // has laid out.
        return list.getAdapter().getView(position, null, list);
    }

    /** The comments list of the post screen once it shows the count of comments. */
    private static ListView comments(View page, final int count) throws Exception {
        final ListView list = (ListView) page.findViewById(R.id.post_comments_listview);
        waitFor("the comments", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // count + 1 because the header row is also an item; the adapter may still be null
                // while the post loads.
                return list.getAdapter() != null && list.getAdapter().getCount() == count + 1;
            }
        });
        return list;
    }
}
