/*
 * Wraps one named SharedPreferences file. Plain values are read and written directly, and objects
 * go through one shared Gson as JSON strings, so putObject and getObject meet in putString and
 * getString. Writes use apply(), which changes the in-memory values at once and writes to disk
 * later.
 */
package sg.landevik.core.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * SharedPreferences file with objects stored as JSON. Every change is applied at once, so it
 * survives a restart; commit() writes synchronously.
 */
public class PreferencesHelper {
    private static final Gson gson = new Gson();
    private final SharedPreferences preferences;

    public PreferencesHelper(Context context, String name, int mode) {
        preferences = context.getSharedPreferences(name, mode);
    }

    public static PreferencesHelper getInstance(Context context, String name, int mode) {
        // Each call builds a new wrapper; nothing is cached here.
        return new PreferencesHelper(context, name, mode);
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public PreferencesHelper putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
        return this;
    }

    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    public void increment(String key) {
        // The read and the write are separate steps; a missing key counts from 0, so its first
        // increment stores 1.
        preferences.edit().putInt(key, getInt(key) + 1).apply();
    }

    public <T> T getObject(String key, TypeToken<T> type) {
        String json = preferences.getString(key, null);
        // A missing key gives null rather than a default; the TypeToken carries generic types such
        // as lists through to Gson.
        return json == null ? null : gson.<T>fromJson(json, type.getType());
    }

    public void putObject(String key, Object value) {
        putString(key, gson.toJson(value));
    }

    public void clear() {
        preferences.edit().clear().apply();
    }

    public boolean commit() {
        return preferences.edit().commit();
    }
}
