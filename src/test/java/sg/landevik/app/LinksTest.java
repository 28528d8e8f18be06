/*
 * Robolectric tests that start the app from a URI and check which screen ends up in front, first
 * with a member logged in and then logged out. Each test seeds the stub server through ServerData
 * before driving the screens with the driver's launch, login and wait helpers. The logged-in test
 * walks a table of routes. The logged-out test checks that only invitation links get past the
 * landing screen and that each one leaves its referral code in the session. The last test carries
 * one referral from an invitation link through signup, logout and a second login.
 */
package sg.landevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import sg.landevik.app.activities.DisplayActivity;
import sg.landevik.app.activities.LandingActivity;
import sg.landevik.app.activities.MainActivity;
import sg.landevik.app.activities.PostActivity;
import sg.landevik.app.activities.SignupActivity;
import sg.landevik.core.member.FesserSession;
import sg.landevik.stub.ServerData;

/**
 * Deep links through the launcher and referrals (J07, J08).
 */
@RunWith(RobolectricTestRunner.class)
public class LinksTest extends AppDriver {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // laid out as on a device
    public void linksOpenTheirScreensWhenLoggedIn() throws Exception {
        // The post is created before login so that its server id can be built into the post links
        // below.
        String post = ServerData.post(server, "smumod", "nus", "hello links");
        login("demo", "password1");
        // Each row holds the URI (null is allowed), the activity class expected in front, and text
        // to wait for, or null when only the class is checked. Both the custom scheme and the web
        // host map to the same screens. An unknown deep path such as /a/b/c falls back to the main
        // screen, while the bare host, /about, a posts path without an id and a foreign host all
        // land on the landing screen.
        Object[][] routes = {
                { "landevik://posts/" + post, PostActivity.class, "hello links" },
                { "https://app.example/posts/" + post, PostActivity.class, "hello links" },
                { "landevik://topics/food", DisplayActivity.class, "#food" },
                { "http://app.example/topics/food", DisplayActivity.class, "#food" },
                // the page's feed, loaded once the nickname gives the id
                { "landevik://communities/nus", DisplayActivity.class, "hello links" },
                { "https://app.example/communities/nus", DisplayActivity.class, "hello links" },
                { "landevik://communities/taylors", DisplayActivity.class, "Nothing here yet." },
                { "landevik://fessers/smumod", DisplayActivity.class, "I moderate @smu." },
                { "https://app.example/fessers/smumod", DisplayActivity.class, "I moderate @smu." },
                { "landevik://launch", MainActivity.class, null },
                { "https://app.example/a/b/c", MainActivity.class, null },
                { null, MainActivity.class, null },
                // nothing to open
                { "https://app.example", LandingActivity.class, null },
                { "https://app.example/about", LandingActivity.class, null },
                { "landevik://posts", LandingActivity.class, null },
                { "https://elsewhere.example/posts/" + post, LandingActivity.class, null },
        };
        for (Object[] route : routes) {
            Activity screen = launch((String) route[0]);
            // The URI is the assertion message, so a failing row names itself, including "null".
            assertEquals((String) route[0], route[1], screen.getClass());
            if (route[2] != null) {
                waitUntilShown(screen, (String) route[2]);
            }
        }
    }

    @Test
    public void loggedOutOnlyInvitationsAreFollowed() throws Exception {
        // Every content link plus a null URI must stop at the landing screen while logged out,
        // including links that open screens when logged in.
        String[] content = { "landevik://launch", "landevik://posts/1", "landevik://topics/food",
                "landevik://communities/nus", "landevik://fessers/smumod", "https://app.example/posts/1",
                "https://app.example/topics/food", "https://app.example/communities/nus",
                "https://app.example/fessers/smumod", "https://app.example/a/b/c", null };
        for (String uri : content) {
            assertTrue(uri, launch(uri) instanceof LandingActivity);
        }
        // Each pair is a link and the code it must yield, in three forms: a query on the custom
        // invite host, a path segment after /invitation, and a query on /invitation.
        String[][] invitations = { { "landevik://invite?referral_code=ABC1", "ABC1" },
                { "https://app.example/invitation/ABC2", "ABC2" },
                { "https://app.example/invitation?referral_code=ABC3", "ABC3" } };
        for (String[] invitation : invitations) {
            assertTrue(invitation[0], launch(invitation[0]) instanceof SignupActivity);
            // Checked on every pass, so each launch must replace the referrer left by the previous
            // link.
            assertEquals(invitation[1], FesserSession.current().getSetting().referrer);
            assertEquals("Referral code is: " + invitation[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void signupFromAnInvitationIsReferredAndApprovedAtLogin() throws Exception {
        // The referral code is read from the server for demo, so the link carries a code the
        // server knows.
        final Activity signup = launch("https://app.example/invitation/" + ServerData.referralCode(server, "demo"));
        ((TextView) signup.findViewById(R.id.signup_email)).setText("newbie@example.com");
        ((TextView) signup.findViewById(R.id.signup_password)).setText("password2");
        ((TextView) signup.findViewById(R.id.signup_cmf_password)).setText("password2");
        ((TextView) signup.findViewById(R.id.signup_pseudonym)).setText("newbie");
        signup.findViewById(R.id.signup_dob_layout).performClick();
        DatePickerDialog dob = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so (2000, 2, 1) picks 1 March 2000.
        dob.updateDate(2000, 2, 1);
        dob.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The submit tap waits until the form shows both valid hints for email and name.
        waitUntilShown(signup, signup.getString(R.string.hint_email_valid));
        waitUntilShown(signup, signup.getString(R.string.hint_signupname_valid));
        signup.findViewById(R.id.signup_startfessing).performClick();
        // The signup screen finishing is the sign that signup succeeded and the app moved on.
        waitFor("the main screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return signup.isFinishing();
            }
        });
        assertTrue(ShadowToast.showedToast("Referral successful"));
        assertTrue(ServerData.referred(server, "newbie"));

        // follow hands back the screen now in front of signup, the main screen, whose drawer leads
        // to logout.
        Activity main = follow(signup);
        click(click(main, R.id.drawer_settings), R.id.settings_logout_layout);
        settle(); // the server's logout answers before the next login
        login("newbie", "password2");
        // The referral is approved only at the new member's first login, after logout, and not at
        // signup.
        assertTrue(ShadowToast.showedToast("Referral approved"));
    }
}
