package sg.landevik.core.util.cache.object;

import java.io.File;

/**
 * The store behind CacheManager: the string cache in a folder of its own. The app version is kept
 * for the callers' signature; one version's entries are all there is.
 */
public class DiskCache extends sg.landevik.core.util.cache.DiskCache {
    public DiskCache(File directory, int appVersion, int maxSize) {
        super(directory, maxSize);
    }
}
