/*
 * Runs the core setup once, when the application process starts. It creates the app preferences
 * store, initialises Core with the application context, then loads the current member session.
 */
package sg.landevik.core;

import android.app.Application;

import sg.landevik.core.member.FesserSession;
import sg.landevik.core.util.PreferencesHelper;

public class CoreApplication extends Application {

    public static final int REQUEST_CODE_OVERLAY_PERMISSION = 1001;
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 1002;

    public static final String TAG = "CoreApplication";
    protected PreferencesHelper mPreferences;

    @Override
    public void onCreate() {
        super.onCreate();

        System.out.print("hii in Core Application");

        mPreferences = new PreferencesHelper(this, "app_preferences", MODE_PRIVATE);

        Core.init(this);
        // This comes after Core.init, so Core's context, HTTP client and settings are already set
        // when the session loads.
        FesserSession.current().load();

        System.out.print("hii in Core Application");

    }

    public PreferencesHelper getPreferences() {
        return mPreferences;
    }
}
