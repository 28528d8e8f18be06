/*
 * Robolectric tests of the core layer alone under CoreApplication: the session and canvas order
 * kept across a restart, session expiry, API error texts, tag spans and API URL building.
 * restart() acts like a new process by clearing the static session and canvas, then reloading the
 * session from what was saved. It runs before every test, and inside tests after each change that
 * should persist.
 */
package sg.landevik.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import sg.landevik.core.community.Community;
import sg.landevik.core.member.Fesser;
import sg.landevik.core.member.FesserCanvas;
import sg.landevik.core.member.FesserSession;
import sg.landevik.core.topic.Topic;
import sg.landevik.core.util.text.TagsExtractor;

/**
 * The core layer on its own: session and canvas kept across a restart (J02, J03), API error
 * texts, tag extraction and URL building.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CoreApplication.class, instrumentedPackages = "sg.landevik.core.util.cache")
public class CoreTest {

    /** Drops the in-memory session and canvas, as a new process would. */
    static void restart() throws Exception {
        // Each pair names a class and one of its static fields, and both fields are set to null.
        for (Object[] field : new Object[][]{{FesserSession.class, "instance"}, {FesserCanvas.class, "canvas"}}) {
            Field f = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
            f.setAccessible(true);
            // The target may be null because the field is static.
            f.set(null, null);
        }
        // This comes after the clearing, so the session is rebuilt from saved data rather than
        // from memory.
        FesserSession.current().load();
    }

    @Before
    public void newProcess() throws Exception {
        // Statics outlive the application between tests
        restart();
    }

    static void login(Fesser fesser) {
        FesserSession.current().setLoginType(FesserSession.LoginType.EMAIL);
        FesserSession.current().setFesser(fesser, true);
    }

    static Fesser fesser(String json) {
        return Fesser.fromJson(json);
    }

    @Test
    public void sessionIsKeptAcrossRestartAndExpiresWithSessionTimeout() throws Exception {
        login(fesser("{\"id\":7,\"pseudonym\":\"alice\",\"secret_token\":\"tok\"}"));
        restart();
        assertTrue(FesserSession.current().isLoggedIn());
        assertEquals("alice", FesserSession.current().fesser().getPseudonym());

        // save() is needed so the setting is still there after the next restart.
        FesserSession.current().getSetting().sessionTimeout = true;
        FesserSession.current().save();
        // At 23 h after the save, the session is kept. At 25 h in total it is gone, so the expiry
        // falls after 23 h and no later than 25 h.
        ShadowSystemClock.advanceBy(Duration.ofHours(23));
        restart();
        assertTrue(FesserSession.current().isLoggedIn());
        ShadowSystemClock.advanceBy(Duration.ofHours(2));
        restart();
        assertFalse(FesserSession.current().isLoggedIn());
    }

    @Test
    public void canvasOrderIsRebuiltAfterRestart() throws Exception {
        Fesser me = fesser("{\"id\":7,\"pseudonym\":\"alice\",\"secret_token\":\"tok\","
                + "\"topics\":[{\"id\":\"food\",\"name\":\"food\"}]}");
        me.getCommunities().getCommunitiesFollowed().addAll(Arrays.asList(new Community(1, "alpha"), new Community(2, "beta")));
        login(me);
        // With no saved order yet, the two followed communities come first here, in followed
        // order, and then the topic.
        List<Taggable> items = FesserCanvas.loadItems(false);
        assertEquals("[alpha, beta, food]", names(items));

        // The user moves the topic to the front
        FesserCanvas.saveItems(Arrays.asList(items.get(2), items.get(0), items.get(1)));
        restart();
        assertEquals("[food, alpha, beta]", names(FesserCanvas.loadItems(false)));

        // A newly followed community goes last; an unfollowed one leaves
        Community gamma = new Community(3, "gamma");
        // Each change goes both to the user's followed list and to the canvas; save() persists the
        // user before the restart.
        FesserSession.current().fesser().getCommunities().getCommunitiesFollowed().add(gamma);
        FesserCanvas.addItem(gamma);
        // Removing a new Community(1, "alpha") relies on Community's equals matching by value.
        FesserSession.current().fesser().getCommunities().getCommunitiesFollowed().remove(new Community(1, "alpha"));
        FesserCanvas.removeItem(new Community(1, "alpha"));
        FesserSession.current().save();
        restart();
        assertEquals("[food, beta, gamma]", names(FesserCanvas.loadItems(false)));
    }

    /**
     * Builds a string like "[a, b]": a Community gives its nickname and any other item is cast to
     * Topic. Another kind of Taggable would therefore throw, and an empty list gives just "]".
     */
    private static String names(List<Taggable> items) {
        StringBuilder names = new StringBuilder();
        for (Taggable item : items) {
            names.append(names.length() == 0 ? "[" : ", ")
                    .append(item instanceof Community ? ((Community) item).getNickname() : ((Topic) item).getName());
        }
        return names.append("]").toString();
    }

    @Test
    public void errorTextComesFromErrorErrorsOrStatus() throws Exception {
        AbstractAPI<?> api = Core.getInstance().getPostAPI();
        // Traced cases: error.message is used when present, and the messages of an errors array
        // are joined by a newline. A null body with status 400 gives a string resource's text, and
        // a 500 with an empty object gives a fixed English text.
        assertEquals("Name taken", api.getErrorMessage(400, new JSONObject("{\"error\":{\"code\":812,\"message\":\"Name taken\"}}")));
        assertEquals("a\nb", api.getErrorMessage(400, new JSONObject("{\"errors\":[{\"error\":{\"message\":\"a\"}},{\"error\":{\"message\":\"b\"}}]}")));
        assertEquals(Core.context.getString(0x7f050115), api.getErrorMessage(400, null));
        assertEquals("An error occurred", api.getErrorMessage(500, new JSONObject()));
    }

    @Test
    public void tagsAreExtractedWithTheirSpans() {
        TagsExtractor extractor = new TagsExtractor();
        // "a" is at 0 and the newline at 1, so '#' sits at 2 and "food" ends at 6. The span 2 to 7
        // includes the '#', and its end is exclusive.
        String text = "a\n#food by @bob at http://x.com/p";
        TagsExtractor.Entity hashtag = extractor.extractHashtagsWithIndices(text).get(0);
        assertEquals("food", hashtag.getValue());
        assertEquals(2, hashtag.getStart());
        assertEquals(7, hashtag.getEnd());
        assertEquals("bob", extractor.extractMentionedScreennamesWithIndices(text).get(0).getValue());
        assertEquals("http://x.com/p", extractor.extractURLsWithIndices(text).get(0).getValue());
    }

    @Test
    public void apiUrlIsBuiltFromSettings() {
        // The port matches ApiServer.PORT. "judge_post" fills its two arguments in order into
        // posts/12/judge/1, and an unknown key gives null.
        assertEquals("http://localhost:8765/v1/trending", Core.getAPIUrl("trending"));
        assertEquals("http://localhost:8765/v1/posts/12/judge/1", Core.getAPIUrl("judge_post", "12", 1));
        assertNull(Core.getAPIUrl("no_such_key"));
    }
}
