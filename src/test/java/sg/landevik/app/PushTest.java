/*
 * Checks, through Robolectric, that the device's push registration id is held on the stub server
 * for the logged-in member and dropped on logout, and that notifications built from push data open
 * the screen the data names. registered reads the registration id once, then polls the server's
 * map from id to owner until it matches. push hands a bundle straight to the application's
 * onMessage, so no messaging service takes part. The notification test clears the manager before
 * each push, so the first notification listed is the one just posted.
 */
package sg.landevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import eu.inloop.easygcm.GcmHelper;
import sg.landevik.app.activities.DisplayActivity;
import sg.landevik.app.activities.PostActivity;
import sg.landevik.app.activities.StoreActivity;
import sg.landevik.core.member.FesserSession;
import sg.landevik.stub.ServerData;

/**
 * Push registration and notifications (J05, J06).
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppDriver {

    @Test
    public void deviceIsRegisteredWhileLoggedIn() throws Exception {
        Activity main = login("demo", "password1");
        // The owner the server is expected to store is "user:" followed by the member id.
        String owner = "user:" + FesserSession.current().fesser().getId();
        // the main screen starts the registration; logging in again registers the known id
        registered(owner);
        // click returns the screen it leads to, so this opens settings from the drawer and taps
        // its logout row.
        click(click(main, R.id.drawer_settings), R.id.settings_logout_layout);
        // A null owner means the id must be gone from the server after logout.
        registered(null);
        login("demo", "password1");
        registered(owner);
    }

    private void registered(final String owner) throws Exception {
        final String id = GcmHelper.getRegistrationId(RuntimeEnvironment.getApplication());
        waitFor("the server to hold " + id + " for " + owner, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                String held = ServerData.pushIds(server).get(id);
                // The null case expects no entry at all; otherwise the stored owner must equal the
                // expected one exactly.
                return owner == null ? held == null : owner.equals(held);
            }
        });
    }

    @Test
    public void tappedNotificationOpensWhatItIsAbout() throws Exception {
        // The post and comment exist before login so each push points at real content; the comment
        // id goes into the JSON without quotes, unlike the post id.
        String post = ServerData.post(server, "smumod", "nus", "hello push");
        String comment = ServerData.comment(server, "smumod", post, "a comment");
        Activity main = login("demo", "password1");
        // Each row holds the push data, the screen it must open, and a text that screen must show,
        // or null to skip the text check.
        Object[][] messages = {
                { "{\"post\": \"" + post + "\", \"comment\": " + comment + "}", PostActivity.class, "a comment" },
                { "{\"user\": \"1\"}", DisplayActivity.class, "I moderate @smu." },
                { "{\"topic\": \"food\"}", DisplayActivity.class, "#food" },
                { "{\"community\": \"1\"}", DisplayActivity.class, "Confessions from NUS." },
                { "{\"type\": \"reward\"}", StoreActivity.class, null },
        };
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Object[] message : messages) {
            // Clearing first keeps get(0) below on the notification from this push.
            manager.cancelAll();
            push((String) message[0], "Something new");
            Notification notification = shadowOf(manager).getAllNotifications().get(0);
            assertEquals("Something new", shadowOf(notification).getContentText());
            // Android 8+ drops a notification with no channel from an app that targets it
            assertTrue("no channel", notification.getChannelId() != null || main.getApplicationInfo().targetSdkVersion < 26);

            // Firing the pending intent starts the target screen, which follow then returns.
            notification.contentIntent.send();
            final Activity screen = follow(main);
            assertEquals((String) message[0], message[1], screen.getClass());
            final String text = (String) message[2];
            if (text != null) {
                waitFor(text, new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        return visibleTexts(screen).contains(text);
                    }
                });
            }
        }

        // Of two notifications in the shade, the earlier opens what it is about
        manager.cancelAll();
        push("{\"topic\": \"food\"}", "earlier");
        // The pause keeps the two pushes from being posted within the same millisecond.
        Thread.sleep(5);
        push("{\"post\": \"" + post + "\"}", "later");
        // The notification is found by its text, not by its position in the list.
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if ("earlier".equals(shadowOf(notification).getContentText().toString())) {
                notification.contentIntent.send();
            }
        }
        // The earlier push is the topic, so DisplayActivity opens; PostActivity here would mean
        // the later push's intent had replaced it.
        assertEquals(DisplayActivity.class, follow(main).getClass());
    }

    /**
     * The message value becomes the content text read back by the test; data carries the JSON that
     * picks the screen.
     */
    private static void push(String data, String text) {
        Bundle bundle = new Bundle();
        bundle.putString("title", "Landevik");
        bundle.putString("message", text);
        bundle.putString("data", data);
        LandevikApplication.getInstance().onMessage("sender", bundle);
    }
}
