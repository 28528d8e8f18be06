/*
 * Robolectric tests that drive the account and settings screens end to end through AppDriver,
 * against the stub server. They check both what the user sees and the resulting state: the session
 * in FesserSession, and the server's records through ServerData. Asynchronous answers are awaited
 * with waitFor or front.
 */
package sg.landevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.Checkable;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import sg.landevik.app.activities.LandingActivity;
import sg.landevik.app.activities.WebBrowserActivity;
import sg.landevik.core.Taggable;
import sg.landevik.core.member.FesserSession;
import sg.landevik.stub.ServerData;

/**
 * Settings, logging out, deleting the account, the shoutout and community authentication (J02,
 * J04, J13-J16, J46, J48).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppDriver {

    @Test
    public void logoutFromSettingsEndsOnTheLandingScreenWithTheSessionCleared() throws Exception {
        Activity settings = click(login("demo", "password1"), R.id.drawer_settings);
        // The token is read before logout, while the session still holds it, so the server's
        // record of it can be checked afterwards.
        String token = FesserSession.current().getToken();
        assertLoggedOut(front(click(settings, R.id.settings_logout_layout), LandingActivity.class));
        // The server refusing the old token shows that logout reached the server, not only the
        // local session.
        assertFalse(ServerData.accepts(server, token));
    }

    @Test
    public void errorCode820FromTheServerLogsOut() throws Exception {
        Activity main = login("demo", "password1");
        // Invalidates the token on the server only; the app still believes it is logged in until a
        // request comes back refused.
        ServerData.expire(server, FesserSession.current().getToken());
        // the next request, a search, meets the expired token
        ((TextView) main.findViewById(R.id.home_search)).setText("nus");
        // Nothing is clicked: the refusal alone must carry the app to the landing screen, which
        // front waits for.
        assertLoggedOut(front(main, LandingActivity.class));
    }

    // The cache's expiry then reads the clock the test advances
    @Test
    @Config(instrumentedPackages = "sg.landevik.core.util.cache")
    public void settingsAreKeptAcrossARestartAndAutomaticLogoutEndsTheSessionAfterADay() throws Exception {
        Activity settings = click(login("demo", "password1"), R.id.drawer_settings);
        settings.findViewById(R.id.settings_disable_push_notification_layout).performClick();
        // The click shows a toast rather than a change, yet this switch is still expected to be on
        // after the restart below.
        assertEquals("Coming soon", ShadowToast.getTextOfLatestToast());
        settings.findViewById(R.id.settings_enable_pm_by_mutual_following_switch).performClick();
        settings.findViewById(R.id.settings_automatic_logout_upon_inactivity_layout).performClick();
        // the user leaves the app, which pauses the screen
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(settings);

        // The returned activity must hold the settings drawer item, so the restarted app has to
        // land back on the main screen, logged in.
        settings = click(restart(), R.id.drawer_settings);
        assertTrue(checked(settings, R.id.settings_disable_push_notification_switch));
        assertTrue(checked(settings, R.id.settings_enable_pm_by_mutual_following_switch));
        assertTrue(checked(settings, R.id.settings_automatic_logout_upon_inactivity_switch));

        // Twenty-five hours is a full day plus an hour, so an expiry of one day is clearly past
        // rather than on the boundary.
        ShadowSystemClock.advanceBy(Duration.ofHours(25));
        Activity landing = restart();
        assertTrue(landing instanceof LandingActivity);
        assertTrue(visibleTexts(landing).contains("Log in"));
        assertFalse(FesserSession.current().isLoggedIn());
    }

    @Test
    public void termsOfUseAndPrivacyPolicyOpenInTheInAppBrowser() throws Exception {
        Activity settings = click(login("demo", "password1"), R.id.drawer_settings);
        Activity web = click(settings, R.id.settings_terms_of_use_layout);
        assertTrue(web instanceof WebBrowserActivity);
        assertEquals("https://app.example/terms", shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
        // The click is made on settings, not on the browser: settings is still alive underneath,
        // and follow starts the second browser from its intent.
        web = click(settings, R.id.settings_private_policy_layout);
        assertEquals("https://app.example/privacy", shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void deletedAccountEndsOnTheLandingScreenAndCannotLogInAgain() throws Exception {
        Activity settings = click(login("demo", "password1"), R.id.drawer_settings);
        click(settings, R.id.settings_delete_account_layout);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete your account? This cannot be undone.", shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity landing = front(settings, LandingActivity.class);
        assertEquals("Your account has been deleted.", ShadowToast.getTextOfLatestToast());
        assertLoggedOut(landing);

        // A fresh login with the same credentials shows that deletion reached the server rather
        // than only clearing the local session.
        final Activity login = click(landing, R.id.btn_login);
        ((TextView) login.findViewById(R.id.login_pseudonym)).setText("demo");
        ((TextView) login.findViewById(R.id.login_password)).setText("password1");
        login.findViewById(R.id.login_enter).performClick();
        // The refusal comes as an HTTP answer on the main looper, so the test waits for it instead
        // of asserting at once.
        waitFor("the server's refusal", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return textOf(login, R.id.login_message).equals("This account is deactivated");
            }
        });
    }

    @Test
    public void clearFeedShowsItsDialog() throws Exception {
        Activity settings = click(login("demo", "password1"), R.id.drawer_settings);
        click(settings, R.id.settings_clear_feed_layout);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("We'll give you this power soon!", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An AlertDialog button posts its dismiss to the main looper, so the dialog still shows
        // until the looper runs.
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void editedShoutoutShowsOnTheProfileAndReachesTheServer() throws Exception {
        Activity main = login("demo", "password1");
        // A community page, whose card has no shoutout, is open too
        search(main, "nus", R.id.feed_card_community_authenticate_btn);
        Activity profile = search(main, "demo", R.id.btn_profile_edit_shoutout);
        assertTrue(visibleTexts(profile).contains("No shoutout."));
        Activity edit = click(profile, R.id.btn_profile_edit_shoutout);
        ((TextView) edit.findViewById(R.id.et_shoutout)).setText("Kopi ☕ and 日本語, café");
        assertEquals("180", textOf(edit, R.id.edit_shoutout_hint));
        click(edit, R.id.btn_save_shoutout);
        assertTrue(edit.isFinishing());
        // The text, with an emoji, CJK characters and an accented letter, must reach the profile
        // unchanged.
        assertTrue(visibleTexts(profile).contains("Kopi ☕ and 日本語, café"));
        // EventBus would only log a subscriber that threw while the profile updated; this check
        // turns that into a failure.
        noEventErrors();
        waitFor("the server's copy", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The text is read from the stub server's stored account, so it must have survived
                // the request and its encoding.
                return ServerData.account(server, "demo").get("shoutout").getAsString().equals("Kopi ☕ and 日本語, café");
            }
        });
    }

    @Test
    public void authenticationRefusesBadEmailsThenSendsTheServersAnswer() throws Exception {
        // Logs in, opens the community page by search, then presses its authenticate button to
        // reach the authentication screen.
        final Activity auth = click(search(login("demo", "password1"), "nus", R.id.feed_card_community_authenticate_btn),
                R.id.feed_card_community_authenticate_btn);
        assertTrue(visibleTexts(auth).contains(" - u.nus.edu"));
        // Each pair is an entered address and the message expected for it. The third address ends
        // in the listed domain's text yet is refused, so the domain check must be more than a
        // plain string-suffix match.
        String[][] cases = {{"", "Please enter your email address."}, {"me@u", "That email address is not valid."},
                {"me@fakeu.nus.edu", "That email address is not from one of this community's domains."},
                {"me@example.com", "That email address is not from one of this community's domains."}};
        for (String[] c : cases) {
            ((TextView) auth.findViewById(R.id.et_email)).setText(c[0]);
            auth.findViewById(R.id.btn_authenticate).performClick();
            // This is checked right after the click with no waiting, so these refusals come from
            // the screen itself, before any request.
            assertEquals(c[1], textOf(auth, R.id.authenticateActivity_validation_msg_txt));
        }
        ((TextView) auth.findViewById(R.id.et_email)).setText("me@u.nus.edu");
        auth.findViewById(R.id.btn_authenticate).performClick();
        waitFor("the activation message", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // startsWith is used because only the opening of the server's message, with the
                // address, is fixed here.
                return textOf(auth, R.id.authenticateActivity_validation_msg_txt).startsWith("An activation link has been sent to\n\nme@u.nus.edu");
            }
        });
    }

    private static void assertLoggedOut(Activity front) {
        assertTrue(front instanceof LandingActivity);
        assertFalse(FesserSession.current().isLoggedIn());
        assertEquals(FesserSession.LoginType.NONE, FesserSession.current().getLoginType());
    }

    /** Follows the started activities until one of the type is in front. */
    private Activity front(final Activity from, final Class<?> type) throws Exception {
        // A one-element array lets the anonymous Callable replace the activity. Each poll follows
        // on from the last front activity reached, so chains of screens are walked across polls.
        final Activity[] front = {from};
        waitFor(type.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                front[0] = follow(front[0]);
                return type.isInstance(front[0]);
            }
        });
        return front[0];
    }

    /** A new process: the session is read back from where it was saved; then the launcher. */
    private Activity restart() throws Exception {
        restartApp();
        return launch(null);
    }

    /** Types the query into the home search and takes its suggestion; returns the page once the view shows. */
    private Activity search(Activity main, final String query, final int view) throws Exception {
        final AutoCompleteTextView box = (AutoCompleteTextView) main.findViewById(R.id.home_search);
        box.setText(query);
        // -1 means no suggestion has matched yet; the anonymous Callable writes the found position
        // through this array.
        final int[] found = {-1};
        waitFor("the suggestion", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int i = 0; i < box.getAdapter().getCount(); i++) {
                    // Scans every suggestion and keeps the last one whose tag is "@" plus the
                    // query, e.g. "@nus"; non-matching items leave found as it was.
                    found[0] = ((Taggable) box.getAdapter().getItem(i)).getTag().equals("@" + query) ? i : found[0];
                }
                return found[0] != -1;
            }
        });
        // Calls the listener as the dropdown would on a tap, with the found index as both position
        // and id; the view arguments are null.
        box.getOnItemClickListener().onItemClick(null, null, found[0], found[0]);
        // The page's views may load later, so the wait below polls until the given one is shown.
        final Activity page = follow(main);
        waitFor("the page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page.findViewById(view) != null && page.findViewById(view).isShown();
            }
        });
        return page;
    }

    private static boolean checked(Activity a, int id) {
        // The id must name a view that implements Checkable, such as a switch, or the cast fails.
        return ((Checkable) a.findViewById(id)).isChecked();
    }
}
