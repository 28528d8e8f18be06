/*
 * Wraps the server's post endpoints for the rest of the app behind one shared instance. Each
 * method builds a URL from one of the key constants with getAPIUrl, sends it through the inherited
 * GET or POST helper, and handles the reply in an HttpResponseHandler subclass. Read methods turn
 * the JSON into Post objects, store them in PostStore through the overridden cache methods, and
 * then pass both the objects and the raw response to the callback. Write methods report true once
 * the server answers successfully. The "my" variants read the logged-in member from FesserSession
 * and delegate to the matching per-user method.
 */
package sg.landevik.core.post;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestHandle;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

import sg.landevik.core.AbstractAPI;
import sg.landevik.core.Core;
import sg.landevik.core.community.Community;
import sg.landevik.core.member.Fesser;
import sg.landevik.core.member.FesserSession;

public class PostAPI extends AbstractAPI<Post> {

    /**
     * JSON key that getPost reads a single post from.
     */
    public static final String RESOURCE_KEY = "post";
    public static final String RESOURCE_COLLECTION_KEY = "posts";
    /**
     * Endpoint keys are never used as URLs themselves; each one is passed to getAPIUrl together
     * with the path arguments of its call.
     */
    private static final String KEY_API_CREATE_POST = "create_post";
    private static final String KEY_API_GET_POST = "get_post";
    private static final String KEY_API_JUDGE_POST = "judge_post";
    private static final String KEY_API_ACCEPT_POST = "accept_post";
    private static final String KEY_API_REJECT_POST = "reject_post";
    private static final String KEY_API_REFESS_POST = "refess_post";
    private static final String KEY_API_BOOKMARK_POST = "bookmark_post";
    private static final String KEY_API_UNBOOKMARK_POST = "unbookmark_post";
    private static final String KEY_API_FLAG_POST = "log_post_share";
    private static final String KEY_API_LOG_POST_SHARE = "post_log_share";
    private static final String KEY_API_GET_ALL_REFESSERS = "post_refessers";
    private static final String KEY_API_GET_USER_TIMELINE = "get_user_timeline";
    private static final String KEY_API_GET_USER_BOOKMARKS = "get_user_bookmarks";
    private static final String KEY_API_GET_USER_ACTIVITY = "get_user_activity";
    private static final String KEY_API_GET_USER_FEED = "get_user_feed";
    private static final String KEY_API_GET_USER_FEED_MORE = "get_user_feed_more";
    private static final String KEY_API_GET_COMMUNITY_TIMELINE = "get_community_timeline";
    private static final String KEY_API_GET_COMMUNITY_TIMELINE_MORE = "get_community_timeline_more";
    private static final String KEY_API_GET_TOPIC_TIMELINE = "get_topic_timeline";
    private static final String KEY_API_GET_TOPIC_TIMELINE_MORE = "get_topic_timeline_more";
    private static final String KEY_API_GET_USER_TIMELINE_MORE = "get_user_timeline_more";
    /**
     * Created lazily by getInstance; the private constructor keeps this the only instance.
     */
    private static PostAPI mInstance;

    private PostAPI() {
    }

    /**
     * Builds the instance on the first call and returns that same object on every later call.
     */
    public static PostAPI getInstance() {
        if (mInstance == null) mInstance = new PostAPI();
        return mInstance;
    }

    /**
     * The request body carries the target communities as a list of nicknames, the topics, the
     * content and the hide-name flag. The callback receives true on success.
     */
    public RequestHandle createPost(Post post, final sg.landevik.core.Callback<Boolean> callback) {
        JsonObject requestBody = new JsonObject();

        // Get all the community nicknames
        List<String> communityNicknames = new ArrayList<String>();
        // Only nicknames are sent, so the community objects are reduced to one string each, in
        // target order.
        for (Community c : post.getTargets().getCommunities()) {
            communityNicknames.add(c.getNickname());
        }

        requestBody.add("targets", gson.toJsonTree(communityNicknames).getAsJsonArray());
        // Topics are taken from Gson's own serialization of the targets, so the request uses
        // whatever form Post.Target serializes to. If that tree has no "topics" member, get
        // returns null and the chained getAsJsonArray throws before any request is sent.
        requestBody.add("topics", gson.toJsonTree(post.getTargets()).getAsJsonObject().get("topics").getAsJsonArray()); // Reuse the existing serialization of the targets

        requestBody.addProperty("content", post.getContent());
        // Sent as a JSON boolean, not as 0 or 1.
        requestBody.addProperty("hide_name", post.isHideName());

        return POST(getAPIUrl(KEY_API_CREATE_POST), requestBody, new HttpResponseHandler(callback) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                callback.success(true, response);
            }
        });
    }

    public RequestHandle getPost(String postId, final sg.landevik.core.Callback<Post> callback) {
        return GET(getAPIUrl(KEY_API_GET_POST, postId), new HttpResponseHandler(callback) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Reads the post under the "post" key and caches it before the callback runs, so
                // the callback can already find it in PostStore.
                Post p = toObject(response, RESOURCE_KEY);
                cache(p);
                callback.success(p, response);
            }
        });
    }

    public RequestHandle judgePost(String postId, Post.Judgement judgement, final sg.landevik.core.Callback<Boolean> callback) {
        // The judgement is encoded as a number in the URL: FALSE becomes 0 and every other value
        // becomes 1.
        return POST(getAPIUrl(KEY_API_JUDGE_POST, postId, judgement == Post.Judgement.FALSE ? 0 : 1), new HttpResponseHandler(callback) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                callback.success(true, response);
            }
        });
    }

    public RequestHandle acceptPost(String postId, final sg.landevik.core.Callback<Boolean> callback) {
        return POST(getAPIUrl(KEY_API_ACCEPT_POST, postId), new HttpResponseHandler(callback) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                callback.success(true, response);
            }
        });
    }

    public RequestHandle rejectPost(String postId, final sg.landevik.core.Callback<Boolean> callback) {
        return POST(getAPIUrl(KEY_API_REJECT_POST, postId), new HttpResponseHandler(callback) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                callback.success(true, response);
            }
        });
    }

    public RequestHandle refess(String postId, final sg.landevik.core.Callback<Boolean> callback) {
        return POST(getAPIUrl(KEY_API_REFESS_POST, postId), new HttpResponseHandler(callback) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                callback.success(true, response);
            }
        });
    }

    public RequestHandle bookmark(String postId, final sg.landevik.core.Callback<Boolean> callback) {
        return POST(getAPIUrl(KEY_API_BOOKMARK_POST, postId), new HttpResponseHandler(callback) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                callback.success(true, response);
            }
        });
    }

    public RequestHandle unbookmark(String postId, final sg.landevik.core.Callback<Boolean> callback) {
        return POST(getAPIUrl(KEY_API_UNBOOKMARK_POST, postId), new HttpResponseHandler(callback) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                callback.success(true, response);
            }
        });
    }

    /**
     * Reasons are sent as a JSON array of integers, in list order, and the free-text explanation
     * goes in the "comment" field. An empty list sends an empty array.
     */
    public RequestHandle flag(String postId, List<Integer> reasons, String explanation, final sg.landevik.core.Callback<Boolean> callback) {
        JsonObject requestBody = new JsonObject();
        JsonArray reasonsArray = new JsonArray();
        for (Integer i : reasons) {
            reasonsArray.add(new JsonPrimitive(i));
        }
        requestBody.add("reasons", reasonsArray);
        requestBody.addProperty("comment", explanation);
        return POST(getAPIUrl(KEY_API_FLAG_POST, postId), requestBody, new HttpResponseHandler(callback) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                callback.success(true, response);
            }
        });
    }

    /**
     * Sends the request and discards the handle. The handler is built without a callback and its
     * success method is empty, so the caller learns nothing about the outcome.
     */
    public void logShare(String postId, PostShareNetwork network) {
        POST(getAPIUrl(KEY_API_LOG_POST_SHARE, postId, network), new HttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            }
        });
    }

    public RequestHandle getAllRefessers(String postId, final sg.landevik.core.Callback<List<Fesser>> callback) {
        return GET(getAPIUrl(KEY_API_GET_ALL_REFESSERS, postId), new HttpResponseHandler(callback) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // If the reply has no "users" key, the callback is never called, not even with an
                // empty list.
                if (response.has("users")) {
                    // Users are parsed with the list type token from the fesser API, because the
                    // shared toList needs the generic List type that Gson cannot infer at runtime.
                    // These users are not cached here.
                    List<Fesser> fessers = toList(getJSONArray(response, "users").toString(), Core.getInstance().getFesserAPI().getListTypeToken(), Fesser.class);
                    callback.success(fessers, response);
                }
            }
        });
    }

    public RequestHandle getUserTimeline(String pseudonym, final sg.landevik.core.Callback<List<Post>> callback) {
        return GET(getAPIUrl(KEY_API_GET_USER_TIMELINE, pseudonym), new HttpResponseHandler(callback) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Every timeline and feed method follows the same steps: read the post array,
                // cache it, then call back with the list.
                List<Post> posts = getList(response, "posts");
                cache(posts, getRequestURI());
                callback.success(posts, response);
            }
        });
    }

    public RequestHandle getUserBookmarks(int userId, final sg.landevik.core.Callback<List<Post>> callback) {
        return GET(getAPIUrl(KEY_API_GET_USER_BOOKMARKS, userId), new HttpResponseHandler(callback) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Bookmarks are nested one level down, in the "saves" array of the "user" object,
                // and not at the top level of the reply.
                List<Post> posts = getList(getJSONObject(response, "user"), "saves");
                cache(posts, getRequestURI());
                callback.success(posts, response);
            }
        });
    }

    public RequestHandle getUserActivity(int userId, final sg.landevik.core.Callback<List<Post>> callback) {
        return GET(getAPIUrl(KEY_API_GET_USER_ACTIVITY, userId), new HttpResponseHandler(callback) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Activity comes back under "post_activity" instead of "posts".
                List<Post> posts = getList(response, "post_activity");
                cache(posts, getRequestURI());
                callback.success(posts, response);
            }
        });
    }

    public RequestHandle getUserActivity(int userId, Date since, final sg.landevik.core.Callback<List<Post>> callback) {
        // The since date is sent as epoch milliseconds. For example, a Date of 1000 ms after the
        // epoch adds "?since=1000" to the activity URL.
        return GET(getAPIUrl(KEY_API_GET_USER_ACTIVITY, userId) + "?since=" + since.getTime(), new HttpResponseHandler(callback) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                List<Post> posts = getList(response, "post_activity");
                cache(posts, getRequestURI());
                callback.success(posts, response);
            }
        });
    }

    public RequestHandle getUserFeed(int userId, final sg.landevik.core.Callback<List<Post>> callback) {
        return GET(getAPIUrl(KEY_API_GET_USER_FEED, userId), new HttpResponseHandler(callback) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                List<Post> posts = getList(response, "posts");
                cache(posts, getRequestURI());
                callback.success(posts, response);
            }
        });
    }

    public RequestHandle getUserFeedMore(int userId, String relativePostId, boolean older, final sg.landevik.core.Callback<List<Post>> callback) {
        // The relative post id anchors the page. When older is true, "&age=older" is added after
        // an ampersand; otherwise the URL is left unchanged.
        return GET(getAPIUrl(KEY_API_GET_USER_FEED_MORE, userId, relativePostId) + (older ? "&age=older" : ""), new HttpResponseHandler(callback) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                List<Post> posts = getList(response, "posts");
                cache(posts, getRequestURI());
                callback.success(posts, response);
            }
        });
    }

    public RequestHandle getCommunityTimeline(int communityId, final sg.landevik.core.Callback<List<Post>> callback) {
        return GET(getAPIUrl(KEY_API_GET_COMMUNITY_TIMELINE, communityId), new HttpResponseHandler(callback) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                List<Post> posts = getList(response, "posts");
                cache(posts, getRequestURI());
                callback.success(posts, response);
            }
        });
    }

    public RequestHandle getCommunityTimelineMore(int communityId, String relativePostId, boolean older, final sg.landevik.core.Callback<List<Post>> callback) {
        // Paging works the same way as the feed: the community id and anchor post go into the URL,
        // and "&age=older" is added only for older posts.
        return GET(getAPIUrl(KEY_API_GET_COMMUNITY_TIMELINE_MORE, communityId, relativePostId) + (older ? "&age=older" : ""), new HttpResponseHandler(callback) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                List<Post> posts = getList(response, "posts");
                cache(posts, getRequestURI());
                callback.success(posts, response);
            }
        });
    }

    public RequestHandle getTopicTimeline(String topic, final sg.landevik.core.Callback<List<Post>> callback) {
        return GET(getAPIUrl(KEY_API_GET_TOPIC_TIMELINE, topic), new HttpResponseHandler(callback) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                List<Post> posts = getList(response, "posts");
                cache(posts, getRequestURI());
                callback.success(posts, response);
            }
        });
    }

    public RequestHandle getTopicTimelineMore(String topic, String relativePostId, boolean older, final sg.landevik.core.Callback<List<Post>> callback) {
        // Topic paging also uses the anchor post and the optional "&age=older" suffix.
        return GET(getAPIUrl(KEY_API_GET_TOPIC_TIMELINE_MORE, topic, relativePostId) + (older ? "&age=older" : ""), new HttpResponseHandler(callback) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                List<Post> posts = getList(response, "posts");
                cache(posts, getRequestURI());
                callback.success(posts, response);
            }
        });
    }

    public RequestHandle getUserTimelineMore(String pseudonym, String relativePostId, boolean older, final sg.landevik.core.Callback<List<Post>> callback) {
        // User timeline paging uses the pseudonym instead of an id, with the same anchor and
        // "&age=older" suffix.
        return GET(getAPIUrl(KEY_API_GET_USER_TIMELINE_MORE, pseudonym, relativePostId) + (older ? "&age=older" : ""), new HttpResponseHandler(callback) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                List<Post> posts = getList(response, "posts");
                cache(posts, getRequestURI());
                callback.success(posts, response);
            }
        });
    }

    /**
     * The "my" methods all share one rule: when no member is logged in, they return null, send no
     * request and never call the callback. Callers must allow for a null handle.
     */
    public RequestHandle getMyTimeline(final sg.landevik.core.Callback<List<Post>> callback) {
        if (FesserSession.current().isLoggedIn()) {
            return getUserTimeline(FesserSession.current().fesser().getPseudonym(), callback);
        } else {
            return null;
        }
    }

    public RequestHandle getMyBookmarks(final sg.landevik.core.Callback<List<Post>> callback) {
        if (FesserSession.current().isLoggedIn()) {
            // Bookmarks and the feed are keyed by numeric member id, while the timeline above is
            // keyed by pseudonym.
            return getUserBookmarks(FesserSession.current().fesser().getId(), callback);
        } else {
            return null;
        }
    }

    public RequestHandle getMyFeed(final sg.landevik.core.Callback<List<Post>> callback) {
        if (FesserSession.current().isLoggedIn()) {
            return getUserFeed(FesserSession.current().fesser().getId(), callback);
        } else {
            return null;
        }
    }

    public RequestHandle getMyFeedMore(String relativePostId, boolean older, final sg.landevik.core.Callback<List<Post>> callback) {
        if (FesserSession.current().isLoggedIn()) {
            return getUserFeedMore(FesserSession.current().fesser().getId(), relativePostId, older, callback);
        } else {
            return null;
        }
    }

    @Override
    protected Post cache(Post p) {
        // Storing a post also parses its content for topics, mentions and URLs and writes it to
        // memory and disk, so a cached post is always parsed.
        PostStore.store(p);
        return p;
    }

    @Override
    protected List<Post> cache(List<Post> r, URI requestUri) {
        PostStore.store(r);
        return r;
    }

    @Override
    protected List<Post> cache(List<Post> r) {
        PostStore.store(r);
        return r;
    }


    @Override
    public TypeToken getListTypeToken() {
        return new TypeToken<List<Post>>() {
        };
    }

    /**
     * The serialized names make Gson write these values in lowercase.
     */
    public static enum PostShareNetwork {
        @SerializedName("facebook")
        FACEBOOK,
        @SerializedName("twitter")
        TWITTER;

        /**
         * Returns the same lowercase names as the serialized form, so string concatenation and
         * JSON give the same text. Only two constants exist, so any value other than FACEBOOK
         * yields "twitter".
         */
        public String toString() {
            return this == FACEBOOK ? "facebook" : "twitter";
        }
    }

}
