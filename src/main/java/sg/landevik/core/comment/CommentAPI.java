/*
 * Wraps the comment endpoints in a lazily created singleton. Each method looks up a URL template
 * by key through getAPIUrl and fills in the given ids. It then sends a GET or POST through the
 * inherited helpers and returns the RequestHandle. The anonymous HttpResponseHandler built around
 * the callback turns a successful JSON body into the value passed to Callback.success. Failure
 * responses are left to HttpResponseHandler, because no method here overrides onFailure.
 */
package sg.landevik.core.comment;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestHandle;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

import sg.landevik.core.AbstractAPI;

public class CommentAPI extends AbstractAPI<Comment> {

    public static final String RESOURCE_KEY = "comment";
    public static final String RESOURCE_COLLECTION_KEY = "comments";

    private static final String KEY_API_URL_GET_COMMENT = "get_comment";
    private static final String KEY_API_URL_HEART_COMMENT = "heart_comment";
    private static final String KEY_API_URL_UNHEART_COMMENT = "unheart_comment";
    private static final String KEY_API_URL_FLAG_COMMENT = "flag_comment";
    private static final String KEY_API_CREATE_POST_COMMENT = "create_post_comment";
    private static final String KEY_API_GET_POST_COMMENTS = "post_comments";
    private static final String KEY_API_GET_POST_COMMENTS_MORE = "post_comments_more";

    private static CommentAPI mInstance;

    private CommentAPI() { }

    /**
     * Creates the instance on the first call with an unsynchronized null check, then returns that
     * same instance.
     */
    public static CommentAPI getInstance() {
        if (mInstance == null) {
            mInstance = new CommentAPI();
        }
        return mInstance;
    }

    @Override
    public TypeToken getListTypeToken() {
        // The anonymous subclass keeps the List<Comment> type argument at runtime, so Gson can
        // build Comment elements rather than generic maps.
        return new TypeToken<List<Comment>>() {};
    }

    public RequestHandle getComment(long id, final sg.landevik.core.Callback<Comment> callback) {
        return GET(getAPIUrl(KEY_API_URL_GET_COMMENT, id),
                new HttpResponseHandler(callback) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // The comment is read from the object under the "comment" key.
                        callback.success(toObject(response, RESOURCE_KEY), response);
                    }
                });
    }

    public RequestHandle heartComment(long id, final sg.landevik.core.Callback<Boolean> callback) {
        return POST(getAPIUrl(KEY_API_URL_HEART_COMMENT, id),
                new HttpResponseHandler(callback) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // Heart, unheart and flag all report true for any successful response
                        // without reading the body.
                        callback.success(true, response);
                    }
                });
    }

    public RequestHandle unheartComment(long id, final sg.landevik.core.Callback<Boolean> callback) {
        return POST(getAPIUrl(KEY_API_URL_UNHEART_COMMENT, id),
                new HttpResponseHandler(callback) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        callback.success(true, response);
                    }
                });
    }

    public RequestHandle flagComment(long id, final sg.landevik.core.Callback<Boolean> callback) {
        return POST(getAPIUrl(KEY_API_URL_FLAG_COMMENT, id),
                new HttpResponseHandler(callback) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        callback.success(true, response);
                    }
                });
    }

    public RequestHandle createPostComment(String postId, final Comment comment,
            final sg.landevik.core.Callback<Integer> callback) {
        JsonObject entity = new JsonObject();
        // The comment must carry an author, since the author's id is read unconditionally. Only
        // the author id and the content are sent.
        entity.addProperty("author_id", comment.getAuthor().getId());
        entity.addProperty("content", comment.getContent());
        return POST(getAPIUrl(KEY_API_CREATE_POST_COMMENT, postId),
                entity,
                new HttpResponseHandler(callback) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // The new comment's id is taken from the Location header. For a value
                        // ending in "comments/42", indexOf finds "comments/", adding 9 skips its
                        // nine characters, and "42" becomes 42. If no Location header is present,
                        // callback.success is never called. Anything after the number makes
                        // Integer.valueOf throw.
                        for (Header header : headers) {
                            if (header.getName().equals("Location")) {
                                String commentUrl = header.getValue();
                                callback.success(
                                        Integer.valueOf(
                                                commentUrl.substring(
                                                        commentUrl.indexOf(
                                                                RESOURCE_COLLECTION_KEY + "/") + 9)),
                                        response);
                            }
                        }
                    }
                });
    }

    public RequestHandle getPostComments(String postId, final sg.landevik.core.Callback<List<Comment>> callback) {
        return GET(getAPIUrl(KEY_API_GET_POST_COMMENTS, postId),
                new HttpResponseHandler(callback) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // The comments array sits under "post" and then "comments".
                        callback.success(
                                getList(
                                        getJSONObject(response, "post"),
                                        RESOURCE_COLLECTION_KEY),
                                response);
                    }
                });
    }

    /**
     * Fetches the next page, passing lastCommentId as the second URL argument. The response is
     * parsed exactly as in getPostComments.
     */
    public RequestHandle getPostCommentsMore(String postId, long lastCommentId,
            final sg.landevik.core.Callback<List<Comment>> callback) {
        return GET(getAPIUrl(KEY_API_GET_POST_COMMENTS_MORE, postId, lastCommentId),
                new HttpResponseHandler(callback) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        callback.success(
                                getList(
                                        getJSONObject(response, "post"),
                                        RESOURCE_COLLECTION_KEY),
                                response);
                    }
                });
    }
}
