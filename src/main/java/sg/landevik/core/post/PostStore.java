package sg.landevik.core.post;

import android.os.AsyncTask;

import com.google.gson.internal.LinkedHashTreeMap;

import java.util.ArrayList;
import java.util.List;

import sg.landevik.core.Core;
import sg.landevik.core.Parseable;
import sg.landevik.core.member.Fesser;
import sg.landevik.core.util.cache.DiskCache;
import sg.landevik.core.util.text.TagsExtractor;

/**
 * In-memory and disk cache for posts, which also parses the content of stored posts for
 * metadata (topics, mentions and urls).
 */
public class PostStore {

    private static PostStore mInstance;
    private static TagsExtractor extractor = new TagsExtractor();
    private static final LinkedHashTreeMap<String, Post> mCache = new LinkedHashTreeMap<String, Post>();
    private static final DiskCache mDiskCache = new DiskCache(Core.context, "file_posts", DiskCache.DISK_CACHE_SIZE);

    private PostStore() {
    }

    /**
     * Created lazily on the first call. All the state is static, so the instance holds nothing of
     * its own.
     */
    public static PostStore getInstance() {
        if (mInstance == null) mInstance = new PostStore();
        return mInstance;
    }

    public static void store(List<Post> list) {
        for (Post p : list) store(p);
    }

    /**
     * Parsing runs first so that the memory copy, and the disk copy written from it, both hold the
     * decoded content and its metadata.
     */
    public static void store(Post p) {
        parse(p);
        writeToCache(p);
    }

    public static Post get(String postId) {
        return readFromCache(postId);
    }

    /**
     * This changes only the posts already in memory. Copies on disk keep the old author until they
     * are stored again.
     */
    public static void updateAuthor(Fesser fesser) {
        for (Post p : mCache.values()) {
            if (fesser.equals(p.getAuthor())) {
                p.setAuthor(fesser);
            }
        }
    }


    /**
     * Ids that are not cached are skipped, so the result can be shorter than postIds and is never
     * null.
     */
    public static List<Post> get(String[] postIds) {
        List<Post> posts = new ArrayList<Post>();
        Post p;
        for (int i = 0; i < postIds.length; i++) {
            p = get(postIds[i]);
            if (p == null) continue; // That post isn't cached
            else posts.add(p);
        }
        return posts;
    }

    /**
     * The memory write happens at once. The disk write runs on a background task, so a disk read
     * straight afterwards may not find the post yet.
     */
    public static void writeToCache(Post p) {
        mCache.put(p.getKey(), p);
        new DiskCacheTask().execute(p);
    }

    public void writeToCache(List<Post> l) {
        new DiskCacheTask().execute(l.toArray(new Post[l.size()]));
    }

    /**
     * A post read back from disk is not put into memory, so each miss deserializes again.
     */
    public static Post readFromCache(String postId) {
        Post p = mCache.get(postId);
        if (p == null && mDiskCache.containsKey(postId)) {
            // Fall back to the disk cache when the post isn't in memory
            String json = mDiskCache.getResponse(postId);
            p = Core.getInstance().getGson().fromJson(json, Post.class);
        }
        return p;
    }


    /**
     * Generalizable method which finds and populates metadata.
     *
     * @param p The content which needs parsing.
     */
    public static void parse(Parseable p) {
        // Entities are decoded before extraction so that every index refers to the decoded text.
        // For example, "a&#10;#b" becomes "a\n#b", and the hashtag starts at index 2, not 6.
        p.setContent(p.getContent().replace("&#10;", "\n").replace("&nbsp;", " ")); // Decode line breaks and non-breaking spaces
        p.setEmbeddedTopics(extractor.extractHashtagsWithIndices(p.getContent()));
        p.setEmbeddedMentions(extractor.extractMentionedScreennamesWithIndices(p.getContent()));
        p.setEmbeddedUrls(extractor.extractURLsWithIndices(p.getContent()));
        p.setParsed(true);
    }

    /**
     * Serializes posts off the main thread. A post whose JSON comes back null is skipped, not
     * written.
     */
    private static class DiskCacheTask extends AsyncTask<Post, Void, Void> {
        protected Void doInBackground(Post... p) {
            String json;
            for (Post s : p) {
                json = Core.getInstance().getGson().toJson(s);
                if (json != null) {
                    mDiskCache.put(s.getKey(), json);
                }
            }
            return null;
        }
    }

}
