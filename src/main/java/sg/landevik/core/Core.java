/*
 * Holds the process-wide state the rest of the core reads: the application context, one shared
 * HTTP client, a Gson instance, and the settings parsed from the settings.json asset. init must
 * run before any other call, because the singleton's constructor and the asset loader both read
 * the static context. Endpoint URLs are built from the "urls" object in those settings. The
 * development flag picks between the staging and the normal API base.
 */
package sg.landevik.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import sg.landevik.core.comment.CommentAPI;
import sg.landevik.core.community.CommunityAPI;
import sg.landevik.core.member.FesserAPI;
import sg.landevik.core.post.PostAPI;
import sg.landevik.core.topic.TopicAPI;
import sg.landevik.core.util.PreferencesHelper;
import sg.landevik.core.util.hardware.DeviceInfo;
import sg.landevik.core.util.hardware.DeviceUUID;

public class Core {
    private static DeviceInfo deviceInfo;

    /**
     * Filled once, when getInstance first creates the singleton; getDeviceUUID returns null before
     * that.
     */
    private static UUID deviceUUID;

    private static AsyncHttpClient apiClient;
    private static Core mInstance = null;
    /**
     * Set only by init; it must be non-null before the first getInstance, since the constructor
     * and loadJSONFromAsset read it.
     */
    public static Context context;
    private final PreferencesHelper sharedPreferences;
    private Gson gson;
    private JsonObject settings;

    public Core() {

        sharedPreferences = PreferencesHelper.getInstance(context, "core_shared_preferences", Context.MODE_PRIVATE);

        // Dates are read and written as local date-time text with no zone, for example
        // 2020-01-31T09:15:00.
        gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

        settings = (JsonObject) new JsonParser().parse(loadJSONFromAsset("settings.json"));


    }

    /**
     * The context is stored first and the client is created before getInstance, so the constructor
     * can load settings and the UUID can be read during this call.
     */
    public static void init(Context appContext) {
        context = appContext;
        apiClient = new AsyncHttpClient();
        apiClient.setTimeout(30000); // millis

        getInstance();
    }

    /**
     * Keys of the top-level settings.json object read through the get*Config methods.
     */
    public class Config {

        public static final String KEY_SETTINGS_API_URL_BASE = "api_url";
        public static final String KEY_SETTINGS_API_VERSION = "api_version";
        public static final String KEY_SETTINGS_WEB_URL_BASE = "web_url";
        public static final String KEY_SETTINGS_STAGING_API_URL_BASE = "staging_api_url";
        public static final String KEY_SETTINGS_IN_DEVELOPMENT = "development";
        public static final String KEY_SETTINGS_URLS = "urls";

    }

    /**
     * Lazily creates the single Core; the device UUID is fetched only on that first creation.
     */
    public static Core getInstance() {

        if (mInstance == null) {
            mInstance = new Core();
            System.out.println("in core instance");
            deviceUUID=new DeviceUUID(context).get();
        }

        return mInstance;
    }

    /**
     * Returns null when key is absent from urls. For example, urls.post = "posts/%d" with
     * formatArgs (42) gives the base, "/", the api_version value, then "/posts/42". With no
     * formatArgs the path is used as is, so a literal % is not treated as a format sign.
     */
    public static String getAPIUrl(String key, Object... formatArgs) {
        String url = null;
        JsonObject urls = getInstance().getConfig(Config.KEY_SETTINGS_URLS, JsonObject.class);

        if (urls.has(key)) {
            url = urls.get(key).getAsString();
            // In development mode the staging base replaces the normal API base; the version
            // segment is added in both cases.
            url = getInstance().getStringConfig(getInstance().getBooleanConfig(Config.KEY_SETTINGS_IN_DEVELOPMENT) ? Config.KEY_SETTINGS_STAGING_API_URL_BASE : Config.KEY_SETTINGS_API_URL_BASE) +
                    "/" + getInstance().getStringConfig(Config.KEY_SETTINGS_API_VERSION) + "/" + (formatArgs.length == 0 ? url : String.format(url, formatArgs));
        }

        return url;

    }

    /**
     * Same lookup as getAPIUrl, but uses the web base and adds no version segment.
     */
    public static String getWebUrl(String key, Object... formatArgs) {
        String url = null;
        JsonObject urls = getInstance().getConfig(Config.KEY_SETTINGS_URLS, JsonObject.class);

        if (urls.has(key)) {
            url = urls.get(key).getAsString();
            url = getInstance().getStringConfig(Config.KEY_SETTINGS_WEB_URL_BASE) + "/" + (formatArgs.length == 0 ? url : String.format(url, formatArgs));
        }

        return url;

    }

    /**
     * Reads the whole asset into one buffer and decodes it as UTF-8; on IOException it prints the
     * stack trace and returns null.
     */
    protected static String loadJSONFromAsset(String fileName) {
        String json = null;
        try {

            InputStream is = context.getAssets().open(fileName);

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");


        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;

    }

    public static UUID getDeviceUUID() {
        return deviceUUID;
    }

    public AsyncHttpClient getApiClient() {
        return apiClient;
    }

    public Gson getGson() {
        return gson;
    }

    /**
     * Converts the raw JSON element under key into classOfT with the shared Gson.
     */
    public <T> T getConfig(String key, Class<T> classOfT) {

        return gson.fromJson(settings.get(key), classOfT);

    }

    public String getStringConfig(String key) {

        return gson.fromJson(settings.get(key), String.class);

    }

    public boolean getBooleanConfig(String key) {

        return gson.fromJson(settings.get(key), Boolean.class).booleanValue();

    }

    /**
     * True only when the FLAG_DEBUGGABLE bit is set in the app's ApplicationInfo flags.
     */
    public boolean isDebuggable() {
        return 0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
    }

    /**
     * Each accessor returns that API class's own singleton, not a field held by Core.
     */
    public CommunityAPI getCommunityAPI() {

        return CommunityAPI.getInstance();
    }

    public FesserAPI getFesserAPI() {

        return FesserAPI.getInstance();
    }
    public PostAPI getPostAPI() {

        return PostAPI.getInstance();
    }
    public CommentAPI getCommentAPI() {

        return CommentAPI.getInstance();
    }
    public TopicAPI getTopicAPI() {

        return TopicAPI.getInstance();
    }

    public static DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }
}
