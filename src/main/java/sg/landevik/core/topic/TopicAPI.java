package sg.landevik.core.topic;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestHandle;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

import sg.landevik.core.AbstractAPI;
import sg.landevik.core.member.FesserSession;

/**
 * Inherits from AbstractAPI and provides methods to fetch topics.
 *
 */
public class TopicAPI extends AbstractAPI<Topic> {

    /**
     * Each key is passed to getAPIUrl together with the topic or user id to build the endpoint.
     */
    private static final String KEY_API_URL_GET_TOPIC = "get_topic";
    private static final String KEY_API_URL_GET_USER_TOPICS = "get_user_topics";
    private static final String KEY_API_URL_PIN_TOPIC = "pin_topic";
    private static final String KEY_API_URL_UNPIN_TOPIC = "unpin_topic";
    private static final String KEY_API_GET_TOPIC_FOLLOWERS = "topic_followers";
    /**
     * JSON member names: a single topic sits under "topic", and a user's list sits under "topics"
     * inside "user".
     */
    private static final String RESOURCE_KEY = "topic";
    private static final String RESOURCE_COLLECTION_KEY = "topics";
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static TopicAPI mInstance;

    /**
     * Private constructor
     */
    private TopicAPI() {
        super();
    }

    /**
     * Returns an instance of TopicAPI, which is also created upon the request.
     * @return TopicAPI instance
     */
    public static TopicAPI getInstance() {
        if (mInstance == null) {
            mInstance = new TopicAPI();
        }
        return mInstance;
    }

    /**
     * Gets topic with topic_id from server.
     * @param topicId ID of topic
     * @param callback Callback to handle response
     */
    public RequestHandle getTopic(String topicId, sg.landevik.core.Callback<Topic> callback) {
        return GET(getAPIUrl(KEY_API_URL_GET_TOPIC, topicId), new HttpResponseHandler(callback) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The topic is read from the "topic" member, and the raw response is passed on as
                // well.
                callback.success(toObject(response, RESOURCE_KEY), response);
            }
        });
    }

    /**
     * Get all the topics of the user as identified by the userId. This will be automatically
     * pinned.
     *
     * @param userId
     * @param callback
     */
    public RequestHandle getUserTopics(int userId, sg.landevik.core.Callback<List<Topic>> callback) {
        return GET(getAPIUrl(KEY_API_URL_GET_USER_TOPICS, userId), new HttpResponseHandler(callback) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The list is nested as user.topics in the response, not at the top level.
                JSONObject user = getJSONObject(response, "user");
                List<Topic> topics = getList(user, RESOURCE_COLLECTION_KEY);
                // set these topics as pinned
                for (Topic topic : topics) {
                    topic.setPinned(true);
                }
                callback.success(topics, response);
            }
        });
    }

    /** Get current user's topic
     *
     * @param callback callback that handles final result
     * @return RequestHandle
     */
    public RequestHandle getMyTopics(sg.landevik.core.Callback<List<Topic>> callback) {
        // With nobody logged in this returns null, sends no request and never calls the callback,
        // so callers must check for null.
        if (FesserSession.current().isLoggedIn()) {
            return getUserTopics(FesserSession.current().fesser().getId(), callback);
        } else {
            return null;
        }
    }

    /**
     * Pin topic with topic ID
     *
     * @param id       topic ID
     * @param callback callback that receives the response
     * @return RequestHandle
     */
    public RequestHandle pinTopic(String id, sg.landevik.core.Callback<Boolean> callback) {
        return POST(getAPIUrl(KEY_API_URL_PIN_TOPIC, id), new HttpResponseHandler(callback) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Success only means the request succeeded; the response body is not checked.
                callback.success(true, response);
            }
        });
    }

    /**
     * Unpin topic with topic ID
     *
     * @param id       topic ID
     * @param callback callback that receives the response
     * @return RequestHandle
     */
    public RequestHandle unpinTopic(String id, sg.landevik.core.Callback<Boolean> callback) {
        return POST(getAPIUrl(KEY_API_URL_UNPIN_TOPIC, id), new HttpResponseHandler(callback) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Success only means the request succeeded; the response body is not checked.
                callback.success(true, response);
            }
        });
    }

    /**
     * Get users who follow a certain topic
     *
     * @param id       ID of the topic
     * @param callback callback
     * @return RequestHandle
     */
    public RequestHandle getTopicFollowers(String id, sg.landevik.core.Callback<Boolean> callback) {
        return GET(getAPIUrl(KEY_API_GET_TOPIC_FOLLOWERS, id), new HttpResponseHandler(callback) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The result is always true, so follower data is only available from the raw
                // response.
                callback.success(true, response);
            }
        });
    }

    @Override
    public TypeToken getListTypeToken() {
        // The anonymous subclass keeps the List<Topic> type so Gson can deserialize each element
        // as a Topic.
        return new TypeToken<List<Topic>>() {
        };
    }
}
