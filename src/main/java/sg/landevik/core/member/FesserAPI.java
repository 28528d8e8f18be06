/*
 * Wraps the server's user-account endpoints as asynchronous calls for login, registration, logout,
 * deletion, follow, block and mute relations, rewards, activity, trending and search. Each public
 * method builds an endpoint URL from one of the key constants through getAPIUrl and sends it with
 * the inherited GET, POST, PUT or DELETE helpers. An anonymous HttpResponseHandler then converts
 * the reply before handing it to the caller's Callback. Login runs as a chain: the server login,
 * then fetchCanvasAndSaveUser, which stores the user in FesserSession, loads communities and then
 * topics, reports success and then refreshes the following list. Methods that read
 * FesserSession.current().fesser() expect a session user to exist when they are called.
 */
package sg.landevik.core.member;

import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestHandle;

import eu.inloop.easygcm.GcmHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.landevik.core.AbstractAPI;
import sg.landevik.core.Callback;
import sg.landevik.core.Core;
import sg.landevik.core.Taggable;
import sg.landevik.core.community.Community;
import sg.landevik.core.community.CommunityAPI;
import sg.landevik.core.community.FesserCommunities;
import sg.landevik.core.post.Post;
import sg.landevik.core.post.UserPostActivity;
import sg.landevik.core.topic.Topic;
import sg.landevik.core.topic.TopicAPI;

/**
 * Singleton client typed on Fesser, so the inherited toObject turns a JSON object into a Fesser.
 * Other classes, such as search below, reach it through getInstance.
 */
public class FesserAPI extends AbstractAPI<Fesser> {
    /**
     * Public preference key names that other classes can use. Nothing in this class reads them.
     */
    public static final String SHARED_KEY_TOKEN = "token";
    public static final String SHARED_KEY_HAS_TOKEN = "has_token";
    /**
     * Each KEY_API_URL_ constant is passed to getAPIUrl, sometimes with a trailing argument such
     * as a user id, to form the endpoint URL.
     */
    private static final String KEY_API_URL_LOGIN = "login";
    private static final String KEY_API_URL_GCM = "gcm";
    private static final String KEY_API_URL_GET_USER = "get_user";
    private static final String KEY_API_URL_DELETE = "delete_user";
    private static final String KEY_API_URL_REGISTER = "register";
    private static final String KEY_API_URL_REGISTER_REFERRAL = "register_referral";
    private static final String KEY_API_URL_LOGOUT = "logout";
    private static final String KEY_API_URL_MUTE_USER = "mute_fesser";
    private static final String KEY_API_URL_UNMUTE_USER = "unmute_fesser";
    private static final String KEY_API_URL_MUTED_LIST = "muted_list";
    private static final String KEY_API_URL_BLOCKED_LIST = "blocked_list";
    private static final String KEY_API_URL_BLOCK_USER = "block_user";
    private static final String KEY_API_URL_UNBLOCK_USER = "unblock_user";
    private static final String KEY_API_URL_USER_FOLLOWERS = "user_followers";
    private static final String KEY_API_URL_USER_REWARDS = "user_rewards";
    private static final String KEY_API_URL_USER_FOLLOWING = "user_following";
    private static final String KEY_API_URL_GET_USER_ACTIVITY = "get_user_activity";
    private static final String KEY_API_URL_FOLLOW_USER = "follow_user";
    private static final String KEY_API_URL_UNFOLLOW_USER = "unfollow_user";
    private static final String KEY_API_URL_UPDATE_SHOUTOUT = "update_shoutout";
    private static final String KEY_API_URL_GET_TRENDING = "trending";
    private static final String KEY_API_URL_SEARCH = "search";
    public static final String INTENT_REGISTRATION_COMPLETE = "registration_completed";
    /**
     * Single-user replies wrap their payload under "user", which is why handlers call
     * getJSONObject(response, RESOURCE_KEY) before parsing.
     */
    public static final String RESOURCE_KEY = "user";
    public static final String RESOURCE_COLLECTION_KEY = RESOURCE_KEY + "s";
    private static final String KEY_API_URL_CHECK_NAME = "check_name";
    private static final String KEY_API_URL_CHECK_EMAIL = "check_email";
    /**
     * Created on the first getInstance call and reused by every later caller.
     */
    private static FesserAPI instance;

    /**
     * Chooses which result kinds search keeps. The combined values keep users plus one other kind,
     * and ALL keeps topics, communities and users.
     */
    public enum SearchType {
        TOPIC, COMMUNITY, TOPIC_AND_FESSER, COMMUNITY_AND_FESSER, USER, ALL;
    }

    /**
     * Filled reflectively by gson in getTrending from the "trending" object, so the field names
     * are what gets matched against that object's keys.
     */
    public class Trending {
        List<Post> posts;
        List<Topic> topics;
        List<Community> communities;
        List<Fesser> users;

        public Trending(List<Fesser> users, List<Topic> topics, List<Community> communities, List<Post> posts) {
            this.posts = posts;
            this.topics = topics;
            this.communities = communities;
            this.users = users;
        }

        public List<Topic> getTopics() {
            return this.topics;
        }

        public List<Community> getCommunities() {
            return this.communities;
        }

        public List<Fesser> getUsers() {
            return this.users;
        }

        public List<Post> getPosts() {
            return this.posts;
        }
    }

    /**
     * Private so that instances come only from getInstance.
     */
    private FesserAPI() {

    }

    public static FesserAPI getInstance() {
        if (instance == null) {
            instance = new FesserAPI();
        }
        return instance;
    }

    /**
     * Sends id and password as a JSON body. On success it marks the session as an email login and
     * parses the "user" object. fetchCanvasAndSaveUser then reports to the callback only after
     * communities and topics have loaded. registerGCM starts right after that chain begins and
     * does not wait for it.
     */
    public RequestHandle login(final String id, final String password, final Callback<Boolean> callback) {
        JsonObject params = new JsonObject();
        params.addProperty("id", id);
        params.addProperty("password", password);
        return POST(getAPIUrl(KEY_API_URL_LOGIN), params, new HttpResponseHandler(callback) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                FesserSession.current().setLoginType(FesserSession.LoginType.EMAIL);
                fetchCanvasAndSaveUser(callback, toObject(getJSONObject(response, RESOURCE_KEY)));
                registerGCM();
            }
        });
    }

    /**
     * Reads the push registration id held by GcmHelper and skips the call when it is null or
     * empty. The handler gets a null callback, so the server's reply is not passed on to anyone.
     */
    public void registerGCM() {
        String id = GcmHelper.getRegistrationId(Core.context);
        if (id != null && !id.isEmpty()) {
            POST(getAPIUrl(KEY_API_URL_GCM, id), new HttpResponseHandler(null) {
            });
        }
    }

    /**
     * Mirrors registerGCM but sends DELETE for the same id. It also does nothing when no id is
     * stored.
     */
    public void unregisterGCM() {
        String id = GcmHelper.getRegistrationId(Core.context);
        if (id != null && !id.isEmpty()) {
            DELETE(getAPIUrl(KEY_API_URL_GCM, id), new HttpResponseHandler(null) {
            });
        }
    }

    /**
     * Saves the user at once, then fetches its communities and, inside that callback, its topics.
     * It saves again with both attached, reports true, and finally reloads the following list. A
     * failure at either fetch forwards the message, which leaves the first saved copy in the
     * session without communities or topics. The callback must be non-null because loadingContext
     * is read from it.
     */
    private void fetchCanvasAndSaveUser(final Callback<Boolean> callback, final Fesser fesser) {
        // Any warning text the server attached to the user is shown once as a long toast before
        // anything is saved.
        if (fesser.getDeviceWarning() != null && !fesser.getDeviceWarning().isEmpty()) {
            Toast.makeText(Core.context, fesser.getDeviceWarning(), Toast.LENGTH_LONG).show();
        }
        FesserSession.current().setFesser(fesser, true);
        // Both nested requests report this same flag. They therefore show a loading state only
        // when the caller supplied a loading context.
        final boolean showLoading = callback.loadingContext() != null;
        CommunityAPI.getInstance().getUserCommunities(fesser.getId(), new Callback<FesserCommunities>(callback.loadingContext()) {
            @Override
            public void success(FesserCommunities fesserCommunities, JSONObject response) {
                // Communities are attached to the same fesser object that was already saved, and
                // the second save below persists them together with the topics.
                fesser.setCommunities(fesserCommunities);

                TopicAPI.getInstance().getUserTopics(fesser.getId(), new Callback<List<Topic>>(callback.loadingContext()) {

                    @Override
                    public void success(List<Topic> result, JSONObject response) {
                        fesser.setTopics(result);
                        // Saved a second time so the stored copy carries both communities and
                        // topics.
                        FesserSession.current().setFesser(fesser, true);
                        // The caller learns of success here, before the following list below is
                        // fetched.
                        callback.success(true, response);

                        // The empty callback discards the result. getMyFollowing's own wrapper
                        // still stores the list on the session user.
                        getMyFollowing(new Callback<List<Fesser>>() {
                        });
                    }

                    @Override
                    public void failure(String errorMessage) {
                        callback.failure(errorMessage);
                    }

                    @Override
                    public boolean showLoading() {
                        return showLoading;
                    }

                    @Override
                    protected boolean standalone() {
                        return false;
                    }
                });
            }

            @Override
            public void failure(String errorMessage) {
                callback.failure(errorMessage);
            }

            @Override
            public boolean showLoading() {
                return showLoading;
            }

            @Override
            protected boolean standalone() {
                return false;
            }
        });
    }

    /**
     * Fetches any user by id. When the id matches the session user, the session's secret token is
     * copied onto the new object, and the object is re-saved through fetchCanvasAndSaveUser with a
     * no-op callback. The caller is answered right away, without waiting for that refresh. A
     * session user must exist, because its id is read for the comparison.
     */
    public RequestHandle getUser(Object id, final Callback<Fesser> callback) {
        return GET(getAPIUrl(KEY_API_URL_GET_USER, id), new HttpResponseHandler(callback) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                final Fesser fesser = toObject(getJSONObject(response, RESOURCE_KEY));
                if (fesser.getId() == FesserSession.current().fesser().getId()) {
                    fesser.setSecretToken(FesserSession.current().fesser().getSecretToken());
                    fetchCanvasAndSaveUser(new Callback<Boolean>() {
                    }, fesser);
                }
                callback.success(fesser, response);
            }
        });
    }

    /**
     * Re-runs the community and topic loading for the session user. It always returns null because
     * the work spans several requests. When nobody is logged in, the callback is never called.
     */
    public RequestHandle refreshUser(final Callback<Boolean> callback) {
        if (FesserSession.current().isLoggedIn()) {
            fetchCanvasAndSaveUser(callback, FesserSession.current().fesser());
        }
        return null;
    }

    public void updateFesser(JSONObject callbackObject) {
    }

    /**
     * Clears the session only after the server confirms, then reports true. On failure the local
     * session is left as it was.
     */
    public RequestHandle logout(final Callback<Boolean> callback) {
        return GET(getAPIUrl(KEY_API_URL_LOGOUT), new HttpResponseHandler(callback) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                FesserSession.current().clear();
                callback.success(true, response);
            }

        });
    }

    /**
     * PUTs a body of the form {"shoutout": text} to the endpoint keyed by the session user's id.
     */
    public RequestHandle updateShoutout(String shoutout, final Callback<Boolean> callback) {
        JsonObject bodyObject = new JsonObject();
        bodyObject.addProperty("shoutout", shoutout);
        return PUT(getAPIUrl(KEY_API_URL_UPDATE_SHOUTOUT, FesserSession.current().fesser().getId()), bodyObject, new HttpResponseHandler(callback) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                callback.success(true, response);
            }

        });
    }

    /**
     * Uses POST, not DELETE, with the session user's id, and clears the local session once the
     * server confirms.
     */
    public RequestHandle delete(final Callback<Boolean> callback) {
        return POST(getAPIUrl(KEY_API_URL_DELETE, FesserSession.current().fesser().getId()), new HttpResponseHandler(callback) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                FesserSession.current().clear();
                callback.success(true, response);
            }

        });
    }

    /**
     * The birth date is sent as epoch milliseconds from Date.getTime(), and gender is sent as its
     * toString text. A null referralCode selects the plain register endpoint. Otherwise the code
     * is appended, for example "ABC" gives the register_referral URL with "ABC". On success it
     * logs in using name as the id, so the callback's outcome comes from the login chain.
     */
    public RequestHandle register(String referralCode, final String email, final String password, final String name,
                                  final Fesser.Gender gender, final Date dateOfBirth, final Callback<Boolean> callback) {
        JsonObject bodyObject = new JsonObject();
        bodyObject.addProperty("email", email);
        bodyObject.addProperty("password", password);
        bodyObject.addProperty("gender", gender.toString());
        bodyObject.addProperty("name", name);
        bodyObject.addProperty("date_of_birth", dateOfBirth.getTime());
        return POST(getAPIUrl(referralCode == null ? KEY_API_URL_REGISTER : KEY_API_URL_REGISTER_REFERRAL, referralCode), bodyObject, new HttpResponseHandler(callback) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A missing "referred" flag counts as false, so the setting and the toast only
                // happen when the server reports true.
                if (getBoolean(getJSONObject(response, RESOURCE_KEY), "referred", false)) {
                    FesserSession.current().getSetting().referred = true;
                    Toast.makeText(Core.context, "Referral successful", Toast.LENGTH_LONG).show();
                }
                login(name, password, callback);
            }

        });
    }

    /**
     * Answers availability through success(true/false) and never through failure. A reply parsed
     * as JSON counts as true.
     */
    public RequestHandle checkName(final String name, final Callback<Boolean> callback) {
        return GET(getAPIUrl(KEY_API_URL_CHECK_NAME, name), new HttpResponseHandler(callback) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                callback.success(true, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // The status code alone decides here: a 200 that lands in the failure path still
                // counts as true, and any other status, such as 409, gives false.
                if (statusCode == HttpStatus.SC_OK) {
                    callback.success(true, null);
                } else {
                    callback.success(false, null);
                }
            }
        });
    }

    /**
     * Like checkName, except that the success path also yields false when the status is 400.
     */
    public RequestHandle checkEmail(final String email, final Callback<Boolean> callback) {
        return GET(getAPIUrl(KEY_API_URL_CHECK_EMAIL, email), new HttpResponseHandler(callback) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                callback.success(statusCode != HttpStatus.SC_BAD_REQUEST, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (statusCode == HttpStatus.SC_OK) {
                    callback.success(true, null);
                } else {
                    callback.success(false, null);
                }
            }
        });
    }

    /**
     * Follows the user with the given id. The following endpoints (unfollow, block, unblock) all
     * share this shape: POST to the keyed URL with the target id and report true on any successful
     * reply.
     */
    public RequestHandle followUser(int id, final Callback<Boolean> callback) {

        return POST(getAPIUrl(KEY_API_URL_FOLLOW_USER, id), new HttpResponseHandler(callback) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                callback.success(true, response);
            }
        });
    }

    public RequestHandle unfollowUser(int id, final Callback<Boolean> callback) {
        return POST(getAPIUrl(KEY_API_URL_UNFOLLOW_USER, id), new HttpResponseHandler(callback) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                callback.success(true, response);
            }
        });
    }

    /**
     * Blocks the given user. Following is unchanged here, and no local list is updated.
     */
    public RequestHandle blockUser(int id, final Callback<Boolean> callback) {
        return POST(getAPIUrl(KEY_API_URL_BLOCK_USER, id), new HttpResponseHandler(callback) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                callback.success(true, response);
            }
        });
    }

    public RequestHandle unblockUser(int id, final Callback<Boolean> callback) {
        return POST(getAPIUrl(KEY_API_URL_UNBLOCK_USER, id), new HttpResponseHandler(callback) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                callback.success(true, response);
            }
        });
    }

    /**
     * Lists the session user's blocked users from the "user" object's "blocked_users" array.
     */
    public RequestHandle getBlocked(final Callback<List<Fesser>> callback) {
        return GET(getAPIUrl(KEY_API_URL_BLOCKED_LIST, FesserSession.current().fesser().getId()), new HttpResponseHandler(callback) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                callback.success(Fesser.fromJson(getJSONArray(getJSONObject(response, RESOURCE_KEY), "blocked_users")), response);
            }
        });
    }

    /**
     * Muting uses the same POST-and-report-true pattern. No muted list is cached locally, so
     * getMuted must be called again to see the change.
     */
    public RequestHandle muteUser(int id, final Callback<Boolean> callback) {
        return POST(getAPIUrl(KEY_API_URL_MUTE_USER, id), new HttpResponseHandler(callback) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                callback.success(true, response);
            }
        });
    }

    public RequestHandle unmuteUser(int id, final Callback<Boolean> callback) {
        return POST(getAPIUrl(KEY_API_URL_UNMUTE_USER, id), new HttpResponseHandler(callback) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                callback.success(true, response);
            }
        });
    }

    /**
     * Reads "muted_users" from the wrapped user object, keyed by the session user's id.
     */
    public RequestHandle getMuted(final Callback<List<Fesser>> callback) {
        return GET(getAPIUrl(KEY_API_URL_MUTED_LIST, FesserSession.current().fesser().getId()), new HttpResponseHandler(callback) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                callback.success(Fesser.fromJson(getJSONArray(getJSONObject(response, RESOURCE_KEY), "muted_users")), response);
            }
        });
    }

    /**
     * Takes any user's id and returns the Fesser list found under "followers".
     */
    public RequestHandle getUserFollowers(int id, final Callback<List<Fesser>> callback) {
        return GET(getAPIUrl(KEY_API_URL_USER_FOLLOWERS, id), new HttpResponseHandler(callback) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                callback.success(Fesser.fromJson(getJSONArray(getJSONObject(response, RESOURCE_KEY), "followers")), response);
            }
        });
    }

    /**
     * This endpoint answers with a top-level JSON array, so the JSONArray overload of onSuccess is
     * overridden. The callback receives null as its response object because no JSONObject exists.
     */
    public RequestHandle getUserRewards(int id, final Callback<List<Reward>> callback) {
        return GET(getAPIUrl(KEY_API_URL_USER_REWARDS, id), new HttpResponseHandler(callback) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                callback.success(Reward.fromJson(response), null);
            }
        });
    }

    /**
     * Delegates to getUserRewards with the session user's id, which must be present.
     */
    public RequestHandle geyMyRewards(final Callback<List<Reward>> callback) {
        return getUserRewards(FesserSession.current().fesser().getId(), callback);
    }

    /**
     * Same shape as getUserFollowers but reads the "following" array.
     */
    public RequestHandle getUserFollowing(int id, final Callback<List<Fesser>> callback) {
        return GET(getAPIUrl(KEY_API_URL_USER_FOLLOWING, id), new HttpResponseHandler(callback) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                callback.success(Fesser.fromJson(getJSONArray(getJSONObject(response, RESOURCE_KEY), "following")), response);
            }
        });

    }

    /**
     * The anonymous TypeToken subclass keeps the generic List<UserPostActivity> type that erasure
     * would otherwise lose. The "post_activity" array is then turned back into text for toList to
     * parse.
     */
    public RequestHandle getUserActivity(int fesserId, Callback<List<UserPostActivity>> callback) {
        return GET(getAPIUrl(KEY_API_URL_GET_USER_ACTIVITY, fesserId), new HttpResponseHandler(callback) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                TypeToken<List<UserPostActivity>> activitiesType = new TypeToken<List<UserPostActivity>>() {
                };
                callback.success(toList(getJSONArray(response, "post_activity").toString(), activitiesType, UserPostActivity.class), response);
            }
        });
    }

    /**
     * Returns null and never calls the callback when nobody is logged in.
     */
    public RequestHandle getMyActivity(Callback<List<UserPostActivity>> callback) {
        return FesserSession.current().isLoggedIn() ? getUserActivity(FesserSession.current().fesser().getId(), callback) : null;
    }

    /**
     * Wraps the caller's callback so the fetched list is stored on the session user before being
     * forwarded. fetchCanvasAndSaveUser relies on this to cache followings.
     */
    public RequestHandle getMyFollowing(final Callback<List<Fesser>> callback) {
        return FesserSession.current().isLoggedIn() ? getUserFollowing(FesserSession.current().fesser().getId(), new Callback<List<Fesser>>() {
            @Override
            public void success(List<Fesser> result, JSONObject response) {
                FesserSession.current().fesser().setFollowings(result);
                callback.success(result, response);
            }
        }) : null;
    }

    /**
     * Unlike getMyFollowing, this passes the caller's callback straight through, so nothing is
     * cached.
     */
    public RequestHandle getMyFollowers(final Callback<List<Fesser>> callback) {
        return FesserSession.current().isLoggedIn() ? getUserFollowers(FesserSession.current().fesser().getId(), callback) : null;

    }

    /**
     * The whole "trending" object is parsed by gson into a Trending instance using the captured
     * TypeToken type.
     */
    public RequestHandle getTrending(final Callback<Trending> callback) {
        return GET(getAPIUrl(KEY_API_URL_GET_TRENDING), new HttpResponseHandler(callback) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                TypeToken<Trending> token = new TypeToken<Trending>() {
                };
                callback.success(gson.fromJson(getJSONObject(response, "trending").toString(), token.getType()), response);
            }
        });
    }

    /**
     * The query is URL-encoded as UTF-8 before being appended, for example "cat food" becomes
     * "cat+food". Each result is then kept or dropped by its "type" string according to
     * SearchType, preserving the server's order. For TOPIC_AND_FESSER, "topic" and "fesser"
     * entries are kept and "community" entries are dropped.
     */
    public RequestHandle search(String query, final SearchType type, final Callback<List<Taggable>> callback) {

        try {
            System.out.println("query is:" + query);
            System.out.println("type is:" + type);
            return GET(getAPIUrl(KEY_API_URL_SEARCH, URLEncoder.encode(query, "utf-8")), new HttpResponseHandler(callback) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    List<Taggable> searchResult = new ArrayList<Taggable>();
                    JSONArray arrayObject = getJSONArray(response, "results");
                    for (int i = 0; i < arrayObject.length(); i++) {
                        try {
                            JSONObject object = arrayObject.getJSONObject(i);
                            // A missing "type" makes getString throw, so that entry is skipped by
                            // the catch below. Unknown type strings match no case and are also
                            // dropped.
                            switch (object.getString("type")) {
                                case "topic":
                                    if (type == SearchType.ALL || type == SearchType.TOPIC || type == SearchType.TOPIC_AND_FESSER) {
                                        searchResult.add(TopicAPI.getInstance().toObject(object));
                                    }
                                    break;
                                case "community":
                                    if (type == SearchType.ALL || type == SearchType.COMMUNITY || type == SearchType.COMMUNITY_AND_FESSER) {
                                        searchResult.add(CommunityAPI.getInstance().toObject(object));
                                    }
                                    break;
                                case "fesser":
                                    if (type == SearchType.ALL || type == SearchType.USER || type == SearchType.TOPIC_AND_FESSER || type == SearchType.COMMUNITY_AND_FESSER) {
                                        // Users go through this singleton's toObject, just as
                                        // topics and communities go through their own API
                                        // singletons.
                                        searchResult.add(FesserAPI.getInstance().toObject(object));
                                    }
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // The list may be empty when every entry was filtered out or failed to parse.
                    callback.success(searchResult, response);
                }
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Reached only when encoding throws. The callback is then never called.
        return null;

    }

}
