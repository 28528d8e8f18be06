package sg.landevik.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;

import org.apache.http.client.protocol.RequestProxyAuthentication;
import org.apache.http.impl.client.AbstractHttpClient;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import de.greenrobot.event.EventBus;
import sg.landevik.app.activities.DisplayActivity;
import sg.landevik.app.activities.LandingActivity;
import sg.landevik.core.Core;
import sg.landevik.core.Taggable;
import sg.landevik.core.member.FesserCanvas;
import sg.landevik.core.member.FesserSession;
import sg.landevik.stub.ApiServer;

/**
 * Runs the app as Android does, from LandevikApplication and the launcher activity, against the
 * replacement server on the port settings.json names. Activities the app starts are started in
 * turn, so a test follows the user from screen to screen.
 */
public abstract class AppDriver {
    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        countRequests();
        server = ApiServer.start(ApiServer.PORT);
        // No Google Play services here: Facebook's ad-id lookup finds no service to bind, as on a
        // device without them
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
    }

    @After
    public void stopServer() throws Exception {
        // Requests still in flight end on this test's server, not on the next test's with a stale token
        for (int i = 0; i < 200 && sent.get() > 0; i++) {
            Thread.sleep(50);
        }
        server.stop();
        // Statics outlive the application between tests, as they would not between processes
        reset(FesserSession.class, "instance");
        reset(FesserCanvas.class, "canvas");
        reset(EventBus.class, "defaultInstance");
    }

    private static void reset(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Starts the launcher activity, with a deep link when uri is not null. */
    protected Activity launch(String uri) {
        Intent intent = uri == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.setClassName(RuntimeEnvironment.getApplication(), LandingActivity.class.getName());
        return follow(Robolectric.buildActivity(LandingActivity.class, intent).setup().get());
    }

    /** Starts what the activity started last, and so on; returns the activity in front. */
    protected Activity follow(Activity activity) {
        idle();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                return activity; // for the system to resolve, e.g. a share sheet
            }
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                activity = Robolectric.buildActivity(type, next).setup().get();
            } catch (ClassNotFoundException e) {
                return activity; // another app's
            }
            idle();
        }
        return activity;
    }

    /** From the landing screen through the login screen; returns the main screen. */
    protected Activity login(String pseudonym, String password) throws Exception {
        Activity landing = launch(null);
        final Activity login = click(landing, R.id.btn_login);
        ((TextView) login.findViewById(R.id.login_pseudonym)).setText(pseudonym);
        ((TextView) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_enter).performClick();
        waitFor("the main screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.isFinishing();
            }
        });
        // The login screen's result closes the landing screen, so Back from the main screen leaves the app
        shadowOf(landing).receiveResult(shadowOf(landing).getNextStartedActivityForResult().intent, shadowOf(login).getResultCode(), null);
        assertTrue("the landing screen stays under the main screen", landing.isFinishing());
        return follow(login);
    }

    /** Clicks the view and returns the activity in front afterwards. */
    protected Activity click(Activity activity, int id) {
        return click(activity, activity.findViewById(id));
    }

    protected Activity click(Activity activity, View view) {
        assertTrue("not clickable: " + view, view.performClick());
        return follow(activity);
    }

    /** Runs what is due on the main looper, where the HTTP answers arrive. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for up to ten seconds. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        assertTrue("timed out waiting for " + what, false);
    }

    /** EventBus logs what a subscriber throws and goes on; here that fails the test. */
    protected static void noEventErrors() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Event")) {
            assertTrue(item.msg, !item.msg.startsWith("Could not dispatch event"));
        }
    }

    /** The texts a user sees on the screen, one a line. */
    protected static String visibleTexts(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Clicks what shows the text, or the nearest clickable view holding it. */
    protected Activity clickText(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertTrue("not on screen: " + text, view != null);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        return click(activity, view);
    }

    protected static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** About a second of frames: time passes and the window is drawn, which runs animations. */
    protected static void frames(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Canvas screen = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
            root.draw(screen);
        }
    }

    /** Requests the app has sent and whose answers have not yet been handed on. */
    private static final AtomicInteger sent = new AtomicInteger();

    /**
     * The app's HTTP client runs its requests one at a time on a pool that counts them, for
     * settle. On the JVM's httpclient 4.5, requests that overlap trip over the context that loopj
     * shares between them: a cancelled or finished one shuts down the connection another is
     * using ("Connection has been shut down", "Connection already shutdown"). The proxy
     * authentication step reads the connection from that context too; no proxy is used, so it
     * goes.
     */
    private static void countRequests() {
        AsyncHttpClient client = Core.getInstance().getApiClient();
        ((AbstractHttpClient) client.getHttpClient()).removeRequestInterceptorByClass(RequestProxyAuthentication.class);
        client.setThreadPool(new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>()) {
            @Override
            public void execute(Runnable request) {
                sent.incrementAndGet();
                super.execute(request);
            }

            @Override
            protected void afterExecute(Runnable request, Throwable t) {
                sent.decrementAndGet();
            }
        });
    }

    /** A new process: statics are gone, the session and canvas are read back, the app starts. */
    protected static void restartApp() throws Exception {
        reset(FesserSession.class, "instance");
        reset(FesserCanvas.class, "canvas");
        RuntimeEnvironment.getApplication().onCreate();
        countRequests();
    }

    /** Waits until no request has been in flight for a while and what the answers brought has run. */
    protected static void settle() throws Exception {
        final int[] quiet = {0};
        waitFor("the answers", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                quiet[0] = sent.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle() ? quiet[0] + 1 : 0;
                return quiet[0] == 3;
            }
        });
    }

    /** Swipes the home page over to trending. */
    protected static void trending(Activity main) throws Exception {
        ((ViewPager) main.findViewById(R.id.canvas_pager)).setCurrentItem(1, false);
        settle();
    }

    /** Waits until the screen shows the text. */
    protected static void waitUntilShown(final Activity screen, final String text) throws Exception {
        waitFor(text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return visibleTexts(screen).contains(text);
            }
        });
    }

    protected static String textOf(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String title(Activity page) {
        return ((TextView) page.findViewById(R.id.canvas_title)).getText().toString();
    }

    /** Opens the page a card or row shows and waits until it has loaded. */
    protected Activity open(Activity activity, String text) throws Exception {
        Activity page = clickText(activity, text);
        assertTrue(page instanceof DisplayActivity);
        settle();
        return page;
    }

    /** The page of the pager on screen. */
    protected static View shown(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    /** Opens the drawer and reads its page list. */
    protected String drawerPages(Activity main) {
        click(main, main.findViewById(R.id.canvas_menu));
        frames(main);
        ListView pages = (ListView) main.findViewById(R.id.drawer_pages);
        StringBuilder tags = new StringBuilder();
        for (int i = 0; i < pages.getAdapter().getCount(); i++) {
            tags.append(' ').append(((Taggable) pages.getAdapter().getItem(i)).getTag());
        }
        main.onBackPressed(); // closes the drawer
        frames(main);
        return tags.substring(1);
    }
}
