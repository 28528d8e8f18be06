/*
 * Generates a random UUID once and stores its string in a private preferences file. Later
 * constructions read that string back, so every instance in this install returns the same value.
 */
package sg.landevik.core.util.hardware;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A random id made once for this install and kept in its preferences.
 */
public class DeviceUUID {
    private static final String PREFS = "device_uuid";
    private static final String KEY_UUID = "uuid";
    private final UUID uuid;

    public DeviceUUID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String stored = preferences.getString(KEY_UUID, null);
        if (stored == null) {
            stored = UUID.randomUUID().toString();
            // commit() writes synchronously, so the id is on disk before the constructor returns.
            preferences.edit().putString(KEY_UUID, stored).commit();
        }
        uuid = UUID.fromString(stored);
    }

    public UUID get() {
        return uuid;
    }
}
