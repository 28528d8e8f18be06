/*
 * Application singleton that sets up crash reporting, counts launches, replaces the platform
 * default typefaces with a bundled font and handles push messages. Activities report pause and
 * resume through onActivityPause and onActivityResume, which notify the registered
 * ApplicationLifecycleCallbacks and set the shared background flag. An incoming push bundle
 * becomes a notification that opens MainActivity with the message's ids as extras. A new
 * registration id triggers a backend registration on the main thread.
 */
package sg.landevik.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.inloop.easygcm.GcmListener;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

import sg.landevik.app.activities.BaseActivity;
import sg.landevik.app.activities.MainActivity;
import sg.landevik.core.Callback;
import sg.landevik.core.Core;
import sg.landevik.core.CoreApplication;
import sg.landevik.core.member.Fesser;
import sg.landevik.core.member.FesserAPI;
import sg.landevik.core.member.FesserCanvas;
import sg.landevik.core.member.FesserSession;

/**
 * Landevik application class
 */
public class LandevikApplication extends CoreApplication implements GcmListener {

    public static final String TAG = "LandevikApplication";
    /**
     * Set in onCreate, so getInstance returns null until the application has been created.
     */
    protected static LandevikApplication instance;
    private BaseActivity mCurrentActivity;
    private ArrayList<ApplicationLifecycleCallbacks> mListeners;
    private APPLICATION_STATE appState;
    private boolean appRunning;
    private boolean backPress;

    /**
     * Returns the application instance for the application
     *
     * @return the application instance
     */
    public static LandevikApplication getInstance() {
        return instance;
    }

    /**
     * True from a qualifying pause until the next qualifying resume, but only set while at least
     * one lifecycle listener is registered.
     */
    private boolean mInBackground = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Crash reporting starts right after super.onCreate, so failures in the rest of startup
        // are reported.
        Fabric.with(this, new Crashlytics());

        System.out.println(" in Landevik application");
        instance = this;

        if (isFirstLaunch()) {
        }

        // Crash reports are tagged, and the member's data refreshed, only when a member is signed
        // in; with no member both steps are skipped.
        Fesser fesser = FesserSession.current().fesser();
        if (fesser != null) {
            Crashlytics.setUserName(fesser.getTag());
            Crashlytics.setUserIdentifier(Integer.toString(fesser.getId()));

            // Refresh the canvas if the followed items no longer match it
            FesserAPI.getInstance().refreshUser(new Callback<Boolean>() {
                @Override
                public void success(Boolean response, JSONObject message) {
                    // loadItems compares the canvas as last built with the refreshed follows and
                    // pins and, when their counts differ, posts RefreshCanvasEvent.
                    FesserCanvas.loadItems();
                }
            });
        }//end of if block

        // user has launched the app
        mPreferences.increment("APP_LAUNCH_COUNT");
        // The increment comes after the isFirstLaunch check above, so that check sees the count
        // stored by earlier launches.
        mPreferences.commit();

        // setup font
        LandevikApplication.FontsOverride.setDefaultFont(this, "DEFAULT", "fonts/OpenSans-Regular.ttf");
        // Each call replaces one static Typeface field by name, so DEFAULT, MONOSPACE and
        // SANS_SERIF all resolve to the same bundled font afterwards.
        LandevikApplication.FontsOverride.setDefaultFont(this, "MONOSPACE", "fonts/OpenSans-Regular.ttf");
        LandevikApplication.FontsOverride.setDefaultFont(this, "SANS_SERIF", "fonts/OpenSans-Regular.ttf");

        File cacheDir = new File(getCacheDir(), "landevik");
        cacheDir.mkdirs();

    }//end of Oncreate method

    /**
     * @return true if is first launch else is not
     */
    public boolean isFirstLaunch() {
        // True only when the stored count is exactly 1: a count of 1 gives true, 2 gives false.
        return getLaunchCount() == 1;
    }

    /**
     * @return number of times the app was launched
     */
    public int getLaunchCount() {
        return mPreferences.getInt("APP_LAUNCH_COUNT");
    }

    public BaseActivity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(BaseActivity mCurrentActivity) {
        this.mCurrentActivity = mCurrentActivity;
    }

    // My Lifecycle handlers.
    public interface ApplicationLifecycleCallbacks {
        void onApplicationResume();

        void onApplicationPause();
    }

    public void addApplicationLifecycleCallbacks(ApplicationLifecycleCallbacks listener) {
        // The list is created on the first registration, which is why removal and the pause and
        // resume handlers check it for null.
        if (mListeners == null)
            mListeners = new ArrayList<>();

        // Duplicates are skipped by equals, so a listener added twice is notified once per event.
        if (!mListeners.contains(listener))
            mListeners.add(listener);
    }

    public void removeApplicationLifecycleCallbacks(ApplicationLifecycleCallbacks listener) {
        if (mListeners != null)
            mListeners.remove(listener);
    }

    public void onActivityPause(BaseActivity baseActivity) {

        // Only a pausing activity that reports it is not opened triggers listeners; the flag is
        // set in the same branch, so with no listeners it stays false.
        if (!baseActivity.isActivityOpened() && mListeners != null) {
            mInBackground = true;
            for (ApplicationLifecycleCallbacks listener : mListeners) {
                listener.onApplicationPause();
            }
        }
    }

    public void onActivityResume(BaseActivity baseActivity) {
        if (!baseActivity.isActivityOpened() && mListeners != null) {
            // Listeners run before the flag is cleared, so isApplicationInBackground still returns
            // true inside onApplicationResume.
            for (ApplicationLifecycleCallbacks listener : mListeners) {
                listener.onApplicationResume();
            }
            mInBackground = false;
        }
    }

    public boolean isApplicationInBackground() {
        return mInBackground;
    }

    public APPLICATION_STATE getAppState() {
        return appState;
    }

    public void setAppState(APPLICATION_STATE appState) {
        this.appState = appState;
    }

    public boolean isAppRunning() {
        return appRunning;
    }

    public void setAppRunning(boolean appRunning) {
        this.appRunning = appRunning;
    }

    public boolean isBackPress() {
        return backPress;
    }

    public void setBackPress(boolean backPress) {
        this.backPress = backPress;
    }

    public enum APPLICATION_STATE {
        BACKGROUND_STATE, CLOSE_STATE, FIRST_TIME_STATE;
    }

    @Override
    public void onMessage(String from, Bundle bundle) {
        Log.v(TAG, "### notification from: " + from);
        Log.v(TAG, "### data:");
        for(String key : bundle.keySet()) {
            Log.v(TAG, "> " + key + ": " + bundle.get(key));
        }

        // NEW_TASK allows starting from a non-activity context; CLEAR_TOP removes activities above
        // an existing MainActivity in its task.
        Intent notificationIntent = new Intent(Core.context, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The top-level type becomes EXTRA_NOTIFICATION_ID, and it is null when the bundle has no
        // type.
        notificationIntent.putExtra("EXTRA_NOTIFICATION_ID", bundle.getString("type"));

        if (bundle.containsKey("data")) {
            JsonParser jp = new JsonParser();
            // data arrives as a JSON string, and the parsed value is cast to JsonObject, so a
            // string that is not a JSON object fails at this cast.
            JsonObject data = (JsonObject) jp.parse(bundle.getString("data", "{}"));
            if (data.has("post")) {
                notificationIntent.putExtra("EXTRA_POST_ID", data.get("post").getAsString());
            }

            if (data.has("comment")) {
                // The comment id is read as a long, while every other id is read as a string, so
                // readers of this intent need getLongExtra for it.
                notificationIntent.putExtra("EXTRA_COMMENT_ID", data.get("comment").getAsLong());
            }

            if (data.has("user")) {
                notificationIntent.putExtra("EXTRA_USER_ID", data.get("user").getAsString());
            }

            if (data.has("topic")) {
                notificationIntent.putExtra("EXTRA_TOPIC_ID", data.get("topic").getAsString());
            }

            if (data.has("community")) {
                notificationIntent.putExtra("EXTRA_COMMUNITY_ID", data.get("community").getAsString());
            }

            if (data.has("type")) {
                // The type inside data goes to EXTRA_STORE_ID, separate from the top-level type
                // above.
                notificationIntent.putExtra("EXTRA_STORE_ID", data.get("type").getAsString());
            }

        }

        // A time-based request code gives each notification its own PendingIntent, so the latest
        // message's extras do not overwrite those of one still shown.
        PendingIntent contentIntent = PendingIntent.getActivity(Core.context, (int)Calendar.getInstance().getTimeInMillis(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notif = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(bundle.getString("title"))
                .setContentIntent(contentIntent)
                .setContentText(bundle.getString("message"))
                .build();
        // Auto-cancel removes the notification once it is tapped. Vibration, sound and lights use
        // the device defaults.
        notif.flags |= Notification.FLAG_AUTO_CANCEL;
        notif.defaults |= Notification.DEFAULT_VIBRATE;
        notif.defaults |= Notification.DEFAULT_SOUND;
        notif.defaults |= Notification.DEFAULT_LIGHTS;
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // The current time in milliseconds, truncated to int, is the notification id, so messages
        // that arrive in different milliseconds show as separate notifications instead of
        // replacing each other.
        notificationManager.notify((int)Calendar.getInstance().getTimeInMillis(), notif);
    }

    @Override
    public void sendRegistrationIdToBackend(final String registrationId) {
        Log.v(TAG, "### registration id received");

        // A Handler on the main looper runs the registration on the main thread, whichever thread
        // calls this method.
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                FesserAPI.getInstance().registerGCM();
            }
        });
    }

    public static final class FontsOverride {
        public static void setDefaultFont(Context context,
                                          String staticTypefaceFieldName, String fontAssetName) {
            final Typeface regular = Typeface.createFromAsset(context.getAssets(),
                    fontAssetName);
            replaceFont(staticTypefaceFieldName, regular);
        }

        protected static void replaceFont(String staticTypefaceFieldName,
                                          final Typeface newTypeface) {
            try {
                // The field is static, so set takes null as its target object.
                final Field staticField = Typeface.class
                        .getDeclaredField(staticTypefaceFieldName);
                staticField.setAccessible(true);
                staticField.set(null, newTypeface);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }
}
