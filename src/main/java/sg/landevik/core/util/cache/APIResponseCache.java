/*
 * Keeps server responses on disk as JSON through a single lazily created instance. The first
 * getInstance call creates the disk cache with Core.context and DISK_CACHE_SIZE. The store method
 * serializes a response with Core's Gson under a key, and get reads it back the same way.
 */
package sg.landevik.core.util.cache;

import org.apache.http.HttpResponse;

import sg.landevik.core.Core;

/**
 * Singleton class that is used to cache responses from server request.
 *
 */
public class APIResponseCache {

    public static final String API_RESPONSE_CACHE = "api_response_cache";
    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes, read only on the first getInstance call.
     */
    public static int DISK_CACHE_SIZE = 100 * 1024 * 1024;  // 100MB Default
    private static DiskCache mDiskCache;
    private static APIResponseCache mInstance;

    /**
     * Constructor
     */
    private APIResponseCache() {

    }

    public static APIResponseCache getInstance() {
        if (mInstance == null) {
            mInstance = new APIResponseCache();
            mDiskCache = new DiskCache(Core.context, API_RESPONSE_CACHE, DISK_CACHE_SIZE);
        }
        return mInstance;
    }

    public void store(String key, HttpResponse responses) {
        mDiskCache.put(key, Core.getInstance().getGson().toJson(responses));
    }

    public HttpResponse get(String key) {
        return Core.getInstance().getGson().fromJson(mDiskCache.getResponse(key), HttpResponse.class);
    }


}
