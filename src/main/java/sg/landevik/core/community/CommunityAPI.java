/*
 * Exposes the community endpoints as a lazily created singleton. It lists communities and regions;
 * fetches one community, its followers and moderators, and a user's memberships; and follows,
 * unfollows, joins and checks moderator status. Each method builds its URL with getAPIUrl, sends a
 * GET or POST and returns the RequestHandle. An anonymous HttpResponseHandler turns the JSON body
 * into the callback's value. Community and region lists are sorted before delivery. Follower and
 * moderator lists are parsed with the Fesser list type token obtained through Core, so FesserAPI
 * must be available by then.
 */
package sg.landevik.core.community;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestHandle;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONObject;

import sg.landevik.core.AbstractAPI;
import sg.landevik.core.Core;
import sg.landevik.core.member.Fesser;
import sg.landevik.core.member.FesserSession;

public class CommunityAPI extends AbstractAPI<Community> {

    public static final String RESOURCE_KEY = "community";
    public static final String RESOURCE_COLLECTION_KEY = "communities";
    private static final String KEY_API_URL_COMMUNITIES = "communities";
    private static final String KEY_API_URL_REGIONS = "regions";
    private static final String KEY_API_URL_GET_COMMUNITY = "get_community";
    private static final String KEY_API_URL_JOIN_COMMUNITY = "join_community";
    private static final String KEY_API_URL_FOLLOW_COMMUNITY = "follow_community";
    private static final String KEY_API_URL_UNFOLLOW_COMMUNITY = "unfollow_community";
    private static final String KEY_API_URL_GET_COMMUNITY_FOLLOWERS = "community_followers";
    private static final String KEY_API_URL_USER_COMMUNITIES = "get_user_communities";
    private static final String KEY_API_URL_IS_MODERATOR = "is_moderator";
    private static final String KEY_API_URL_COMMUNITY_MODERATORS = "community_moderators";

    private static CommunityAPI mInstance;

    private CommunityAPI() { }

    /**
     * Same unsynchronized lazy singleton as the other API classes: the first call creates the
     * instance and later calls reuse it.
     */
    public static CommunityAPI getInstance() {
        if (mInstance == null) {
            mInstance = new CommunityAPI();
        }
        return mInstance;
    }

    public RequestHandle getCommunities(String region, final sg.landevik.core.Callback<List<Community>> callback) {
        // The region is appended as a query parameter without URL encoding. A null region sends no
        // filter. This assumes the template carries no query string of its own.
        return GET(getAPIUrl(KEY_API_URL_COMMUNITIES) +
                (region != null ? "?region=" + region : ""),
                new HttpResponseHandler(callback) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // When the response lacks a "communities" key, the handler calls neither
                        // success nor failure.
                        if (response.has(RESOURCE_COLLECTION_KEY)) {
                            List<Community> list = getList(response, RESOURCE_COLLECTION_KEY);

                            // Sorts case-insensitively first and breaks ties with case-sensitive
                            // compareTo, so the order is stable across runs. For example, "ABC"
                            // comes before "abc", since uppercase code points are lower, and both
                            // come before "abd". Nicknames must be non-null.
                            Comparator<Community> ALPHABETICAL_ORDER = new Comparator<Community>() {
                                public int compare(Community community1, Community community2) {
                                    int res = String.CASE_INSENSITIVE_ORDER.compare(community1.getNickname(), community2.getNickname());
                                    if (res == 0) {
                                        res = community1.getNickname().compareTo(community2.getNickname());
                                    }
                                    return res;
                                }
                            };

                            // Sorts the parsed list in place before handing it over.
                            Collections.sort(list, ALPHABETICAL_ORDER);
                            callback.success(list, response);
                        }
                    }
                });
    }

    public RequestHandle getRegions(final sg.landevik.core.Callback<List<String>> callback) {
        return GET(getAPIUrl(KEY_API_URL_REGIONS),
                new HttpResponseHandler(callback) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        if (response.has("regions")) {
                            // Region names are read as plain strings from the "regions" array.
                            List<String> list = toList(getJSONArray(response, "regions"), new TypeToken<List<String>>() {});

                            Comparator<String> ALPHABETICAL_ORDER = new Comparator<String>() {
                                public int compare(String s1, String s2) {
                                    int res = String.CASE_INSENSITIVE_ORDER.compare(s1, s2);
                                    if (res == 0) {
                                        res = s1.compareTo(s2);
                                    }
                                    return res;
                                }
                            };

                            Collections.sort(list, ALPHABETICAL_ORDER);
                            callback.success(list, response);
                        }
                    }
                });
    }

    /**
     * The id is taken as an Object and passed unchanged into the URL template.
     */
    public RequestHandle getCommunity(Object id, final sg.landevik.core.Callback<Community> callback) {
        return GET(getAPIUrl(KEY_API_URL_GET_COMMUNITY, id),
                new HttpResponseHandler(callback) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        callback.success(toObject(response, RESOURCE_KEY), response);
                    }
                });
    }

    public RequestHandle getCommunityFollowers(int id, final sg.landevik.core.Callback<List<Fesser>> callback) {
        return GET(getAPIUrl(KEY_API_URL_GET_COMMUNITY_FOLLOWERS, id),
                new HttpResponseHandler(callback) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // Followers sit under "community" and then "followers". The array is
                        // turned back into a string and parsed with the Fesser list type token.
                        callback.success(
                                toList(
                                        getJSONArray(
                                                getJSONObject(response, RESOURCE_KEY),
                                                "followers").toString(),
                                        Core.getInstance().getFesserAPI().getListTypeToken(),
                                        Fesser.class),
                                response);
                    }
                });
    }

    public RequestHandle getUserCommunities(int id, final sg.landevik.core.Callback<FesserCommunities> callback) {
        return GET(getAPIUrl(KEY_API_URL_USER_COMMUNITIES, id),
                new HttpResponseHandler(callback) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // The "user" object holds a "communities" object with three arrays. They
                        // are passed to FesserCommunities in the order moderator_of, member_of,
                        // following.
                        JSONObject communities = getJSONObject(getJSONObject(response, "user"), RESOURCE_COLLECTION_KEY);
                        FesserCommunities fesserCommunities = new FesserCommunities(
                                toList(getJSONArray(communities, "moderator_of")),
                                toList(getJSONArray(communities, "member_of")),
                                toList(getJSONArray(communities, "following"))
                        );
                        callback.success(fesserCommunities, response);
                    }
                });
    }

    public RequestHandle getMyCommunities(final sg.landevik.core.Callback<FesserCommunities> callback) {
        // Without a logged-in user, no request is sent, the callback is never invoked and null is
        // returned, so callers must check the handle.
        if (FesserSession.current().isLoggedIn()) {
            return getUserCommunities(FesserSession.current().fesser().getId(), callback);
        } else {
            return null;
        }
    }

    public RequestHandle follow(int id, final sg.landevik.core.Callback<Boolean> callback) {
        return POST(getAPIUrl(KEY_API_URL_FOLLOW_COMMUNITY, id),
                new HttpResponseHandler(callback) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        callback.success(true, response);
                    }
                });
    }

    public RequestHandle joinCommunity(int id, String email, final sg.landevik.core.Callback<Boolean> callback) {
        // The email is passed as the second URL template argument.
        return POST(getAPIUrl(KEY_API_URL_JOIN_COMMUNITY, id, email),
                new HttpResponseHandler(callback) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        callback.success(true, response);
                    }
                });
    }

    public RequestHandle unfollow(int id, final sg.landevik.core.Callback<Boolean> callback) {
        return POST(getAPIUrl(KEY_API_URL_UNFOLLOW_COMMUNITY, id),
                new HttpResponseHandler(callback) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        callback.success(true, response);
                    }
                });
    }

    public RequestHandle isCommunityModerator(int id, final sg.landevik.core.Callback<Boolean> callback) {
        return GET(getAPIUrl(KEY_API_URL_IS_MODERATOR, id),
                new HttpResponseHandler(callback) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // Any successful response means the user is a moderator.
                        callback.success(true, response);
                    }
                    // This override replaces the handler's default failure handling, so status
                    // codes can be told apart here.
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            Throwable throwable, JSONObject errorResponse) {
                        // A 400 answer means the user is not a moderator
                        if (statusCode == HttpStatus.SC_BAD_REQUEST) {
                            callback.success(false, errorResponse);
                        } else {
                            // Any other error status is reported as a failure, with the message
                            // built by getErrorMessage.
                            callback.failure(getErrorMessage(statusCode, errorResponse));
                        }
                    }
                });
    }

    public RequestHandle getCommunityModerators(int id, final sg.landevik.core.Callback<List<Fesser>> callback) {
        return GET(getAPIUrl(KEY_API_URL_COMMUNITY_MODERATORS, id),
                new HttpResponseHandler(callback) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // Moderators are parsed the same way as followers, from "community" and
                        // then "moderators".
                        callback.success(
                                toList(
                                        getJSONArray(
                                                getJSONObject(response, RESOURCE_KEY),
                                                "moderators").toString(),
                                        Core.getInstance().getFesserAPI().getListTypeToken(),
                                        Fesser.class),
                                response);
                    }
                });
    }

    @Override
    public TypeToken getListTypeToken() {
        // Keeps the List<Community> type argument at runtime for Gson list parsing.
        return new TypeToken<List<Community>>() {};
    }
}
