/*
 * Keeps the single member session. The signed-in profile and its Setting live in a size-limited
 * disk cache, while login type, draft text and saved canvas live in private preferences. current()
 * creates the one instance, whose constructor opens both stores. save and load move the profile
 * and setting between memory and the cache, while isLoggedIn and getToken combine the stored login
 * type with the profile's secret token. clear empties memory, preferences and cache together.
 */
package sg.landevik.core.member;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import sg.landevik.core.Core;
import sg.landevik.core.util.PreferencesHelper;
import sg.landevik.core.util.cache.object.CacheManager;
import sg.landevik.core.util.cache.object.DiskCache;
import sg.landevik.core.util.events.LogoutEvent;

public class FesserSession {
    /**
     * Preferences key under which the FesserCanvas order is stored as an object.
     */
    public static final String KEY_SETTINGS_SAVED_CANVAS = "saved_canvas";
    private static final String TAG = FesserSession.class.getSimpleName();
    private static final String PREF_KEY_LOGIN_TYPE = "LOGIN_TYPE";
    private static final String EMPTY_TOKEN = "";
    public static final String PROFILE_USER = "profile_user";
    public static final String SETTING_USER = "setting_user";
    private static final String PREF_DRAFT = "CONFESSION_DRAFR";

    private static FesserSession instance;
    private static DiskCache cache;
    private Setting setting;
    private final CacheManager cacheManager;
    private final PreferencesHelper mPreferencesHelper;
    private Fesser fesser = null;
    private Gson gson;

    /**
     * Opens the "member_session" preferences and a disk cache under the app cache directory capped
     * at 10 MB. The setting starts with default values: false flags and a null referrer.
     * Core.context must already be set.
     */
    private FesserSession() {
        mPreferencesHelper =new PreferencesHelper(Core.context, "member_session", Context.MODE_PRIVATE);
        cache  = new DiskCache(new File(Core.context.getCacheDir().getPath()
                + File.separator + "sg.landevik.core.cache.profile"),
                1, 10 * 1024 * 1024); // 10MB

        cacheManager = CacheManager.getInstance(cache);

        gson = new Gson();
        setting = new Setting();
    }

    /**
     * Creates the instance on the first call; later calls return that same object.
     */
    public static FesserSession current() {
        if (instance == null) {
            instance = new FesserSession();
        }

        return instance;
    }

    public enum LoginType {
        FACEBOOK,
        EMAIL,
        NONE;

        /**
         * Any name that valueOf rejects, including null, falls back to EMAIL rather than NONE,
         * e.g. "GOOGLE" gives EMAIL.
         */
        public static LoginType fromString(String enumString) {
            LoginType type;
            try {
                type = LoginType.valueOf(enumString);
            } catch (Exception e) {
                type = EMAIL;
            }

            return type;
        }
    }

    /**
     * Empty when there is no profile, or when its secret token is null or zero length.
     */
    public boolean isEmpty() {
        return fesser == null || fesser.getSecretToken() == null || fesser.getSecretToken().length() == 0;
    }

    /**
     * Clearing preferences also drops the login type, draft and saved canvas. A cache IOException
     * is printed and ignored, and the Setting object held in memory is not reset.
     */
    public void clear() {
        fesser = null;
        mPreferencesHelper.clear();
        try {
            cacheManager.clear();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public PreferencesHelper getPreferences() {
        return mPreferencesHelper;
    }

    public void save() {
        saveUser();
        saveSettings();
    }

    /**
     * Nothing is written when there is no profile. With sessionTimeout on, both entries get a
     * one-day expiry; otherwise the cache's plain put is used.
     */
    public void saveUser() {
        if (fesser != null) {
            if (setting.sessionTimeout) {
                cacheManager.put(PROFILE_USER, fesser, CacheManager.ExpiryTimes.ONE_DAY.asSeconds(), false);
                cacheManager.put(SETTING_USER, setting, CacheManager.ExpiryTimes.ONE_DAY.asSeconds(), false);
            } else {
                cacheManager.put(PROFILE_USER, fesser);
                cacheManager.put(SETTING_USER, setting);
            }
        }
    }

    /**
     * Writes the setting alone, with the same expiry rule as saveUser.
     */
    public void saveSettings() {
        if (setting.sessionTimeout) {
            cacheManager.put(SETTING_USER, setting, CacheManager.ExpiryTimes.ONE_DAY.asSeconds(), false);
        } else {
            cacheManager.put(SETTING_USER, setting);
        }
    }

    /**
     * A cached profile replaces the current one only when it decodes to non-null. The setting
     * takes whatever the cache returns.
     */
    public void load() {
        if (cacheManager.exists(PROFILE_USER)) {
            Fesser cache = (Fesser) cacheManager.get(PROFILE_USER, Fesser.class, new TypeToken<Fesser>() {}.getType());
            if (cache != null) {
                fesser = cache;
            }
        }

        if (cacheManager.exists(SETTING_USER)) {
            setting = (Setting) cacheManager.get(SETTING_USER, Setting.class, new TypeToken<Setting>() {}.getType());
        }
    }

    /**
     * With saveToCache true, the profile and setting are written at once through save().
     */
    public void setFesser(Fesser profile, boolean saveToCache) {
        this.fesser = profile;
        if (saveToCache)
            save();
    }

    /**
     * With no profile and login type NONE, posts LogoutEvent(false) and returns a placeholder
     * built from an empty string. With no profile but another login type, it returns null.
     */
    public Fesser fesser() {
        if (fesser == null && getLoginType() == LoginType.NONE) {
            EventBus.getDefault().post(new LogoutEvent(false));
            return new Fesser("");
        }

        return fesser;
    }

    /**
     * Needs a profile and a login type other than NONE. EMAIL then needs a non-empty getToken(),
     * and FACEBOOK needs a non-empty secret token on the profile.
     */
    public boolean isLoggedIn() {
        boolean isLoggedIn = true;

        if (fesser == null) {
            isLoggedIn = false;
        } else if (getLoginType() != LoginType.NONE) {
            if (getLoginType() == LoginType.EMAIL) {
                if (getToken().equals("")) {
                    isLoggedIn = false;
                }
            } else if (getLoginType() == LoginType.FACEBOOK) {
                if (fesser.getSecretToken() == null || fesser.getSecretToken().isEmpty()) {
                    isLoggedIn = false;
                }

            } else {
                isLoggedIn = false;
            }
        } else {
            isLoggedIn = false;
        }

        return isLoggedIn;
    }

    /**
     * Only an EMAIL login yields the profile's secret token; FACEBOOK and NONE give an empty
     * string.
     */
    public String getToken() {
        String token = "";

        if (getLoginType() == LoginType.EMAIL) {
            if (fesser() != null && fesser().getSecretToken() != null) {
                token = fesser().getSecretToken();
            }
        } else if (getLoginType() == LoginType.FACEBOOK) {
        }

        return token;
    }

    /**
     * Read from preferences on every call; an absent key reads as NONE.
     */
    public LoginType getLoginType() {
        return LoginType.fromString(mPreferencesHelper.getString(PREF_KEY_LOGIN_TYPE, LoginType.NONE.toString()));
    }

    public void setLoginType(LoginType type) {
        mPreferencesHelper.putString( PREF_KEY_LOGIN_TYPE, type.toString());
    }

    /**
     * Inner class, so each instance belongs to a session; unset flags are false.
     */
    public class Setting {
        public String referrer;
        public boolean notifications;
        public boolean privateMessaging;
        public boolean referred;
        public boolean sessionTimeout;
    }

    public Setting getSetting() {
        return setting;
    }

    /**
     * Returns an empty string when no draft is stored.
     */
    public String getDraft() {
        return mPreferencesHelper.getString(PREF_DRAFT, "");
    }
    public void saveDraft(String draft) {
        mPreferencesHelper.putString(PREF_DRAFT, draft);
    }

    /**
     * Reads through current(), which is the same singleton. Returns an empty canvas when nothing
     * is stored, so callers do not receive null.
     */
    public FesserCanvas.SavedCanvas loadCanvas() {
        FesserCanvas.SavedCanvas canvas =
                FesserSession.current().getPreferences().getObject(KEY_SETTINGS_SAVED_CANVAS, new TypeToken<FesserCanvas.SavedCanvas>() {});
        if (canvas == null) {
            canvas = new FesserCanvas.SavedCanvas(new ArrayList<>());
        }
        return canvas;
    }

    /**
     * Overwrites the stored canvas; clear() removes it along with the other preferences.
     */
    public void saveCanvas(FesserCanvas.SavedCanvas canvas) {
        FesserSession.current().getPreferences().putObject(KEY_SETTINGS_SAVED_CANVAS, canvas);
    }
}
