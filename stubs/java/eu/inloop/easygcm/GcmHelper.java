/*
 * Stand-in for the easygcm library (push registration), which no registry serves. There is no
 * Google Cloud Messaging here: init gives the install a registration id of its own, keeps it, and
 * hands a new one to the application's GcmListener, as easygcm does once GCM answers.
 */
package eu.inloop.easygcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GcmHelper {
    private static final String PREFS = "easygcm";
    private static final String KEY_REGISTRATION_ID = "registration_id";

    private GcmHelper() {
    }

    public static void init(Activity activity) {
        if (getRegistrationId(activity) != null) {
            return;
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        prefs(activity).edit().putString(KEY_REGISTRATION_ID, id).commit();
        ((GcmListener) activity.getApplication()).sendRegistrationIdToBackend(id);
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString(KEY_REGISTRATION_ID, null);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
