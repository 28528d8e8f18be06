/*
 * Wraps each value as a CachedObject, whose payload is the value's Gson JSON and whose expiresAt
 * is an absolute time in milliseconds. The wrapper is then stored as JSON in the DiskCache under
 * the key. Every lookup goes through read(), which deletes and hides an entry once the current
 * time is past expiresAt, so exists and get always agree.
 */
package sg.landevik.core.util.cache.object;

import java.io.IOException;
import java.lang.reflect.Type;

import sg.landevik.core.Core;

/**
 * Objects kept as JSON in a DiskCache, each with an optional expiry. An expired entry is gone:
 * exists() says false and get() returns null.
 */
public class CacheManager {
    private static CacheManager instance;
    private final DiskCache diskCache;

    public enum ExpiryTimes {
        ONE_DAY(24 * 60 * 60);

        private final int seconds;

        ExpiryTimes(int seconds) {
            this.seconds = seconds;
        }

        public int asSeconds() {
            return seconds;
        }
    }

    private static class CachedObject {
        String payload;
        long expiresAt; // millis; 0 for never
    }

    private CacheManager(DiskCache diskCache) {
        this.diskCache = diskCache;
    }

    public static CacheManager getInstance(DiskCache diskCache) {
        // There is one shared instance, replaced whenever a different DiskCache object is passed;
        // the comparison is by reference.
        if (instance == null || instance.diskCache != diskCache) {
            instance = new CacheManager(diskCache);
        }
        return instance;
    }

    public boolean put(String key, Object object) {
        return put(key, object, 0, false);
    }

    /**
     * allowExpired keeps the entry readable after its expiry.
     */
    public boolean put(String key, Object object, int expiryTimeSeconds, boolean allowExpired) {
        CachedObject cached = new CachedObject();
        cached.payload = Core.getInstance().getGson().toJson(object);
        // 0 means the entry never expires; it is chosen for a non-positive time or for
        // allowExpired. Otherwise, for example, ONE_DAY gives now + 86,400,000 ms. The 1000L keeps
        // the product in long arithmetic, which int would overflow past 2,147,483 seconds.
        cached.expiresAt = expiryTimeSeconds <= 0 || allowExpired ? 0 : System.currentTimeMillis() + expiryTimeSeconds * 1000L;
        diskCache.put(key, Core.getInstance().getGson().toJson(cached));
        return true;
    }

    private CachedObject read(String key) {
        String json = diskCache.getResponse(key);
        if (json == null) {
            return null;
        }
        CachedObject cached = Core.getInstance().getGson().fromJson(json, CachedObject.class);
        if (cached.expiresAt != 0 && System.currentTimeMillis() > cached.expiresAt) {
            diskCache.remove(key);
            return null;
        }
        return cached;
    }

    public boolean exists(String key) {
        return read(key) != null;
    }

    public Object get(String key, Class<?> objectClass, Type objectType) {
        CachedObject cached = read(key);
        return cached == null ? null : Core.getInstance().getGson().fromJson(cached.payload, objectType);
    }

    public void clear() throws IOException {
        diskCache.clear();
    }
}
