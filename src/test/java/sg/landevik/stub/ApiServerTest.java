/*
 * End-to-end tests of the core API classes against a stub server that is started fresh on
 * ApiServer.PORT for each test. Answer captures a call's success data or failure text. Its get()
 * pumps Robolectric's main looper, where the answers arrive, until one comes. All but the
 * wrong-password test first register a user, which also logs that user in, then act and read the
 * result back through another API call.
 */
package sg.landevik.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;
import java.util.List;

import sg.landevik.core.Callback;
import sg.landevik.core.Core;
import sg.landevik.core.comment.Comment;
import sg.landevik.core.comment.CommentAPI;
import sg.landevik.core.community.Community;
import sg.landevik.core.community.CommunityAPI;
import sg.landevik.core.member.Fesser;
import sg.landevik.core.member.FesserAPI;
import sg.landevik.core.member.FesserSession;
import sg.landevik.core.post.Post;
import sg.landevik.core.post.PostAPI;
import sg.landevik.core.topic.TopicAPI;

/**
 * The stub server driven through the core API classes, on the port settings.json names. Each test
 * starts it afresh from the seed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApiServerTest {
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        // A new server per test starts from the seed, so users registered in one test are gone in
        // the next.
        server = ApiServer.start(ApiServer.PORT);
        Core.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Stopping frees the port so that the next test's start can bind it again; a port still in
        // use would make that bind fail.
        server.stop();
    }

    /** Keeps a callback's answer; get() idles the main looper, where loopj answers, until it comes. */
    private static class Answer<T> extends Callback<T> {
        /**
         * Set on success and left null on failure.
         */
        private T data;
        private String error;
        /**
         * Set by either callback; get() waits on it.
         */
        private boolean done;

        @Override
        public void success(T data, JSONObject response) {
            this.data = data;
            done = true;
        }

        @Override
        public void failure(String error) {
            this.error = error;
            done = true;
        }

        /**
         * Runs up to 200 rounds of idling the main looper and sleeping 50 ms, about 10 s, and then
         * fails if no callback came. On failure it returns null and leaves the text in error.
         */
        T get() throws InterruptedException {
            for (int i = 0; i < 200 && !done; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertTrue("no answer", done);
            return data;
        }
    }

    private void register(String name) throws InterruptedException {
        Answer<Boolean> answer = new Answer<>();
        FesserAPI.getInstance().register(null, name + "@u.nus.edu", "password1", name, Fesser.Gender.FEMALE, new Date(0), answer);
        assertEquals(Boolean.TRUE, answer.get());
    }

    private void createPost(String content) throws InterruptedException {
        // The post targets nus by nickname alone. createPost answers only with success, so tests
        // read the post back to learn its id.
        Post post = new Post(FesserSession.current().fesser(), content);
        post.setTargets(new Post.Target());
        post.getTargets().addCommunity(new Community("nus"));
        Answer<Boolean> answer = new Answer<>();
        PostAPI.getInstance().createPost(post, answer);
        assertEquals(Boolean.TRUE, answer.get());
    }

    @Test
    public void registeringRunsTheLoginChain() throws Exception {
        register("ann");
        assertTrue(FesserSession.current().isLoggedIn());
        assertEquals("ann", FesserSession.current().fesser().getPseudonym());
        Answer<Boolean> follow = new Answer<>(), pin = new Answer<>(), refresh = new Answer<>();
        // Community 1 is nus, as the assertion below shows, and each get() waits before the next
        // call starts.
        CommunityAPI.getInstance().follow(1, follow);
        follow.get();
        TopicAPI.getInstance().pinTopic("food", pin);
        pin.get();
        // The refresh reads the user back, so the follow and pin are checked as the server now
        // holds them.
        FesserAPI.getInstance().refreshUser(refresh);
        refresh.get();
        Fesser me = FesserSession.current().fesser();
        assertEquals("nus", me.getCommunities().getCommunitiesFollowed().get(0).getNickname());
        assertEquals("food", me.getTopics().get(0).getName());
    }

    @Test
    public void postIsInItsCommunityTimelineAndTheFeed() throws Exception {
        register("ann");
        createPost("Best chicken rice is at the deck");
        Answer<List<Post>> timeline = new Answer<>(), feed = new Answer<>();
        PostAPI.getInstance().getCommunityTimeline(1, timeline);
        assertEquals("Best chicken rice is at the deck", timeline.get().get(0).getContent());
        PostAPI.getInstance().getMyFeed(feed);
        assertEquals("Best chicken rice is at the deck", feed.get().get(0).getContent());
    }

    @Test
    public void commentIsInItsPostsComments() throws Exception {
        register("ann");
        createPost("Who else is up?");
        Answer<List<Post>> feed = new Answer<>();
        PostAPI.getInstance().getMyFeed(feed);
        // The newest post heads the feed, and this is how the test gets the id of the post it just
        // made.
        String postId = feed.get().get(0).getId();
        Comment comment = new Comment();
        comment.setAuthor(FesserSession.current().fesser());
        comment.setContent("Me");
        Answer<Integer> created = new Answer<>();
        CommentAPI.getInstance().createPostComment(postId, comment, created);
        // The new comment's id comes back as the success data.
        int id = created.get();
        Answer<List<Comment>> comments = new Answer<>();
        CommentAPI.getInstance().getPostComments(postId, comments);
        assertEquals(id, comments.get().get(0).getId());
        assertEquals("Me", comments.get().get(0).getContent());
    }

    @Test
    public void refessersAreListedAsFessers() throws Exception {
        // demo posts straight into the server state before ann exists.
        String id = ServerData.post(server, "demo", "nus", "Refess me");
        register("ann");
        Answer<Boolean> refess = new Answer<>();
        PostAPI.getInstance().refess(id, refess);
        refess.get();
        Answer<List<Fesser>> refessers = new Answer<>();
        PostAPI.getInstance().getAllRefessers(id, refessers);
        assertEquals("ann", refessers.get().get(0).getPseudonym());
    }

    @Test
    public void followedUserIsInTheFollowingList() throws Exception {
        register("ann");
        Answer<Boolean> follow = new Answer<>();
        // User 2 is demo, as the following list then shows.
        FesserAPI.getInstance().followUser(2, follow);
        follow.get();
        Answer<List<Fesser>> following = new Answer<>();
        FesserAPI.getInstance().getMyFollowing(following);
        assertEquals("demo", following.get().get(0).getPseudonym());
    }

    @Test
    public void wrongPasswordGivesTheServersMessage() throws Exception {
        Answer<Boolean> login = new Answer<>();
        // The seeded demo account is used with a wrong password, with no registration first.
        FesserAPI.getInstance().login("demo", "wrongpass", login);
        login.get();
        // The outer class can read the nested class's private error field.
        assertEquals("Incorrect password", login.error);
    }
}
