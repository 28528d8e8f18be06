/*
 * Robolectric tests of the app's start, landing screen, login and home feed, run against the stub
 * server that the AppDriver base holds as server. Each test sets up other users' actions directly
 * in the server state through ServerData. It then drives screens with the inherited helpers and
 * waits for asynchronous answers with waitFor, which polls a Callable until it turns true.
 */
package sg.landevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.Callable;

import sg.landevik.app.activities.LoginActivity;
import sg.landevik.app.activities.MainActivity;
import sg.landevik.app.activities.SignupActivity;
import sg.landevik.core.community.Community;
import sg.landevik.core.member.FesserSession;
import sg.landevik.core.post.Post;
import sg.landevik.stub.ServerData;

/**
 * The start, the landing screen, logging in and the home feed (J01, J10, J11, J17).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppDriver {

    @Test
    public void storedSessionIsRefreshedFromTheServerAtStart() throws Exception {
        // demo follows nus only after logging in, so the saved session does not list it; only a
        // fetch of the user at start can bring it in.
        login("demo", "password1");
        ServerData.follow(server, "demo", "nus");
        restartApp();
        // A main screen built before the answer gains the community's page after it
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the refreshed communities", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A fresh Community is compared, so this relies on Community's equals; the seed
                // gives nus the id 1, as ApiServerTest's follow of community 1 also shows.
                return FesserSession.current().fesser().getCommunities().getCommunitiesFollowed().contains(new Community(1, "nus"));
            }
        });
        assertTrue(FesserSession.current().isLoggedIn());
        settle();
        assertEquals("landevik trending @nus", drawerPages(main));
    }


    @Test
    public void landingOpensLoginAndSignup() {
        Activity landing = launch(null);
        assertTrue(click(landing, R.id.btn_login) instanceof LoginActivity);
        assertTrue(click(landing, R.id.btn_signup) instanceof SignupActivity);
    }

    @Test
    public void loginChecksItsFieldsAndShowsTheServersMessage() throws Exception {
        final Activity login = click(launch(null), R.id.btn_login);
        final TextView message = (TextView) login.findViewById(R.id.login_message);
        ((TextView) login.findViewById(R.id.login_pseudonym)).setText("demo");
        // The password is still empty, so the local check answers at once and no wait is needed.
        login.findViewById(R.id.login_enter).performClick();
        assertEquals("Oops, you missed something.", message.getText().toString());

        ((TextView) login.findViewById(R.id.login_password)).setText("wrong");
        // Both fields are filled now, so the request reaches the server and its message comes back
        // asynchronously.
        login.findViewById(R.id.login_enter).performClick();
        waitFor("the server's answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return message.getText().toString().equals("Incorrect password");
            }
        });
        assertEquals(View.VISIBLE, message.getVisibility());
    }

    @Test
    public void loginEndsOnTheHomeFeedWhichRefreshesAndPages() throws Exception {
        ServerData.follow(server, "demo", "nus");
        // With 45 posts, the first page shows 40 and leaves 5 for the next page to bring.
        for (int i = 1; i <= 45; i++) {
            ServerData.post(server, "smumod", "nus", "post " + i);
        }
        Activity main = login("demo", "password1");
        assertTrue(main instanceof MainActivity);
        final ListView feed = shownList(main);
        waitFor("the first page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The adapter stays null until the first load sets it.
                return feed.getAdapter() != null && feed.getAdapter().getCount() == 40;
            }
        });
        // The feed is newest first, so the last of the 45 posts heads the list.
        assertEquals("post 45", ((Post) feed.getAdapter().getItem(0)).getContent());
        assertTrue(visibleTexts(main).contains("Tap to refresh.")); // the header row, above the posts

        // Scrolling to the end brings the older posts (row 0 is the list's header)
        feed.setSelection(40);
        waitFor("the older posts", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return feed.getAdapter().getCount() == 45;
            }
        });
        // Index 44 is the oldest post once the second page of 5 has been appended after the first
        // 40.
        assertEquals("post 1", ((Post) feed.getAdapter().getItem(44)).getContent());

        // Polling brings a new post in at the top
        ServerData.post(server, "smumod", "nus", "post 46");
        // Moves Robolectric's main-looper clock on by 121 s, so a poll due within that time runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        waitFor("the new post", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((Post) feed.getAdapter().getItem(0)).getContent().equals("post 46");
            }
        });
        // The header row tells of it until the next load
        feed.setSelection(0);
        frames(main);
        assertTrue(visibleTexts(main).contains("1 new posts"));
    }

    /**
     * Walks up from each touchable view and returns the first canvas_feed ancestor that is shown,
     * so a hidden list with the same id is skipped. If nothing touchable sits in a shown feed, it
     * falls back to findViewById, which gives the first match in the tree.
     */
    private static ListView shownList(Activity activity) {
        for (View view : activity.getWindow().getDecorView().getTouchables()) {
            // walk up from anything on screen to the page's feed list
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.getId() == R.id.canvas_feed && v.isShown()) {
                    return (ListView) v;
                }
            }
        }
        return (ListView) activity.findViewById(R.id.canvas_feed);
    }
}
