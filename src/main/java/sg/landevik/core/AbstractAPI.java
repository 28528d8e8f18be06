/*
 * Sends the app's HTTP calls through the shared API client in Core and turns JSON replies into
 * entities of the subclass's type argument with Gson. Every GET, POST, PUT and DELETE overload
 * ends in one method per verb, which adds no-cache and device UUID headers, plus the auth token
 * header while the session is logged in. Replies go through HttpResponseHandler, which looks for
 * the outdated-token error code and posts a LogoutEvent before the usual dispatch. It then passes
 * start, finish and failure on to a Callback. Error text comes from the body's "error" or "errors"
 * fields, or from statusMessages when the body is empty.
 */
package sg.landevik.core;

import android.os.Message;
import android.util.Log;
import android.util.SparseIntArray;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.internal.$Gson$Types;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.landevik.core.member.Fesser;
import sg.landevik.core.member.FesserSession;
import sg.landevik.core.util.events.LogoutEvent;

/**
 * Parent class for all API classes.
 */
public abstract class AbstractAPI<T extends AbstractEntity> {
	/**
	 * Read once when the API object is built, so Core's instance and its Gson must exist before
	 * any subclass is created.
	 */
	protected final Gson gson = Core.getInstance().getGson();
	private Class<T> persistentClass;

	protected static String getAPIUrl(String endPoint, Object... params) {
		return Core.getAPIUrl(endPoint, params);
	}

	/**
	 * Built from the entity class, so Gson makes entities of the elements, not maps.
	 */
	public TypeToken<List<T>> getListTypeToken() {
		return (TypeToken<List<T>>) TypeToken.get($Gson$Types.newParameterizedTypeWithOwner(null, List.class, getPersistentClass()));
	}

	public TypeToken<T> getTypeToken() {
		return TypeToken.get(getPersistentClass());
	}

	public Class<T> getPersistentClass() {
		if (this.persistentClass == null) {
			// Takes the first type argument of the direct generic superclass, so the concrete
			// class must extend AbstractAPI<SomeEntity> directly. If the superclass is not
			// parameterized, or the argument is a type variable, the cast throws
			// ClassCastException. The class is found on the first call and reused after that.
			this.persistentClass = (Class<T>) ((ParameterizedType) this.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
		}
		return this.persistentClass;
	}

	// the logged in user is read straight from the JSON response
	protected Fesser getFesser(JSONObject response) {
		return gson.fromJson(response.toString(), Fesser.class);
	}

	protected List<T> getList(JSONObject response, String propertyName) {
		// A missing or non-array property gives an empty JSONArray through getJSONArray, so the
		// result is an empty list rather than an exception.
		return toList(getJSONArray(response, propertyName));
	}

	protected boolean getBoolean(JSONObject response, String property, boolean subProperty) {
		boolean value = false;
		try {
			// Returns false when the property is missing or not a boolean; the JSONException is
			// only printed.
			value = response.getBoolean(property);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}

	/*
	 * starts API calls with methods in child classes
	 *
	 */
	protected RequestHandle GET(String url, AsyncHttpResponseHandler callback) {
		return GET(url, null, callback);
	}

	protected RequestHandle GET(String url, RequestParams params, AsyncHttpResponseHandler callback) {
		return GET(url, null, params, callback);
	}

	/**
	 * Adds its headers to the list the caller passes in. A list reused across calls would keep
	 * collecting duplicate headers, and a null list is replaced by a new one.
	 */
	protected RequestHandle GET(String url, List<Header> headers, RequestParams params, AsyncHttpResponseHandler callback) {
		if (headers == null) {
			headers = new ArrayList<>();
		}
		headers.add(new BasicHeader("Cache-Control", "no-cache"));
		headers.add(new BasicHeader("X-Device-UUID", Core.getDeviceUUID().toString()));

		// Unauthenticated requests carry only the device UUID; the token header is added while the
		// session reports a login.
		if (FesserSession.current().isLoggedIn()) {
			headers.add(new BasicHeader("X-Fesser-Auth-Token", FesserSession.current().getToken()));
		}
		return Core.getInstance().getApiClient().get(Core.context, url, headers.toArray(new Header[headers.size()]), params, callback);
	}

	protected RequestHandle POST(String url, AsyncHttpResponseHandler callback) {
		// With no body given, an empty Gson JsonObject is sent, so the request body is "{}".
		return POST(url, new JsonObject(), callback);
	}

	protected RequestHandle POST(String url, JsonObject json, AsyncHttpResponseHandler callback) {
		return POST(url, null, CONTENT_TYPE_APPLICATION_JSON, json, callback);
	}

	protected RequestHandle POST(String url, RequestParams params, AsyncHttpResponseHandler callback) {
		return POST(url, params, CONTENT_TYPE_APPLICATION_JSON, callback);
	}

	protected RequestHandle POST(String url, RequestParams params, String contentType, AsyncHttpResponseHandler callback) {
		return POST(url, null, contentType, params, callback);
	}

	protected RequestHandle POST(String url, List<Header> headers, String contentType, Object content, AsyncHttpResponseHandler callback) {
		if (headers == null) {
			headers = new ArrayList<>();
		}
		if (contentType == null) {
			contentType = CONTENT_TYPE_APPLICATION_JSON;
		}
		// Makes the handler decode the response body as UTF-8.
		callback.setCharset("UTF-8");
		headers.add(new BasicHeader("Content-Type", contentType));
		headers.add(new BasicHeader("Cache-Control", "no-cache"));
		headers.add(new BasicHeader("X-Device-UUID", Core.getDeviceUUID().toString()));
		if (FesserSession.current().isLoggedIn()) {
			headers.add(new BasicHeader("X-Fesser-Auth-Token", FesserSession.current().getToken()));
		}
		// passed either RequestParams or JsonObject via content
		RequestHandle requestHandle;
		Header[] headerArray = headers.toArray(new Header[headers.size()]);
		// Picks the request by the runtime type of content. RequestParams are passed for the
		// client to encode, a Gson JsonObject is serialized into a UTF-8 string entity, and
		// anything else, including null or an org.json JSONObject, sends empty RequestParams.
		if (content instanceof RequestParams) {
			requestHandle = Core.getInstance().getApiClient().post(Core.context, url, headerArray, (RequestParams) content, contentType, callback);
		} else if (content instanceof JsonObject) {
			StringEntity entity = null;
			try {
				// UTF-8 is always supported in Java, so the catch is not expected to run; if it
				// did, the request would still go out with a null entity.
				entity = new StringEntity(content.toString(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			requestHandle = Core.getInstance().getApiClient().post(Core.context, url, headerArray, entity, contentType, callback);
		} else {
			requestHandle = Core.getInstance().getApiClient().post(Core.context, url, headerArray, new RequestParams(), contentType, callback);
		}
		return requestHandle;
	}

	protected RequestHandle DELETE(String url, AsyncHttpResponseHandler callback) {
		return DELETE(url, null, callback);
	}

	protected RequestHandle DELETE(String url, List<Header> headers, AsyncHttpResponseHandler callback) {
		if (headers == null) {
			headers = new ArrayList<>();
		}
		headers.add(new BasicHeader("Cache-Control", "no-cache"));
		headers.add(new BasicHeader("X-Device-UUID", Core.getDeviceUUID().toString()));
		if (FesserSession.current().isLoggedIn()) {
			headers.add(new BasicHeader("X-Fesser-Auth-Token", FesserSession.current().getToken()));
		}
		Header[] headerArray = headers.toArray(new Header[headers.size()]);
		// DELETE carries no body; empty RequestParams are always passed.
		return Core.getInstance().getApiClient().delete(Core.context, url, headerArray, new RequestParams(), callback);
	}

	protected RequestHandle PUT(String url, AsyncHttpResponseHandler callback) {
		// As with POST, a PUT with no body sends "{}".
		return PUT(url, new JsonObject(), callback);
	}

	protected RequestHandle PUT(String url, JsonObject json, AsyncHttpResponseHandler callback) {
		return PUT(url, null, CONTENT_TYPE_APPLICATION_JSON, json, callback);
	}

	protected RequestHandle PUT(String url, RequestParams params, AsyncHttpResponseHandler callback) {
		return PUT(url, params, CONTENT_TYPE_APPLICATION_JSON, callback);
	}

	protected RequestHandle PUT(String url, RequestParams params, String contentType, AsyncHttpResponseHandler callback) {
		return PUT(url, null, contentType, params, callback);
	}

	protected RequestHandle PUT(String url, List<Header> headers, String contentType, Object content, AsyncHttpResponseHandler callback) {
		if (headers == null) {
			headers = new ArrayList<>();
		}
		if (contentType == null) {
			contentType = CONTENT_TYPE_APPLICATION_JSON;
		}
		headers.add(new BasicHeader("Content-Type", contentType));
		headers.add(new BasicHeader("Cache-Control", "no-cache"));
		headers.add(new BasicHeader("X-Device-UUID", Core.getDeviceUUID().toString()));
		if (FesserSession.current().isLoggedIn()) {
			headers.add(new BasicHeader("X-Fesser-Auth-Token", FesserSession.current().getToken()));
		}
		// passed either RequestParams or JsonObject via content
		RequestHandle requestHandle;
		Header[] headerArray = headers.toArray(new Header[headers.size()]);
		if (content instanceof RequestParams) {
			HttpEntity entity = null;
			try {
				// RequestParams are turned into an entity here, with the callback as the progress
				// handler. On IOException the entity stays null and the PUT is still sent, without
				// a body.
				entity = ((RequestParams) content).getEntity(callback);
			} catch (IOException e) {
				e.printStackTrace();
			}
			requestHandle = Core.getInstance().getApiClient().put(Core.context, url, headerArray, entity, contentType, callback);
		} else if (content instanceof JsonObject) {
			StringEntity entity = null;
			try {
				entity = new StringEntity(content.toString(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			requestHandle = Core.getInstance().getApiClient().put(Core.context, url, headerArray, entity, contentType, callback);
		} else {
			// Content that is neither RequestParams nor a Gson JsonObject gives a PUT with no
			// body.
			requestHandle = Core.getInstance().getApiClient().put(Core.context, url, headerArray, null, contentType, callback);
		}
		return requestHandle;
	}

	public static final String LANDEVIK_API_TAG = "LandevikAPI";
	/**
	 * Used whenever a caller passes a null content type, and as the type for RequestParams bodies
	 * sent through the shorter overloads.
	 */
	private static final String CONTENT_TYPE_APPLICATION_JSON = "application/json";

	/**
	 * With {"error":{"message":"Bad"}} this returns "Bad". With
	 * {"errors":[{"error":{"message":"A"}},{"error":{"message":"B"}}]}, reading "error" throws, so
	 * the "errors" branch builds "A\nB". A non-empty body with neither key returns the default
	 * text, even when the status code has an entry in statusMessages.
	 */
	protected String getErrorMessage(int statusCode, JSONObject response) {
		final String errorDefault = "An error occurred";
		if (response != null && response.length() > 0) {
			Log.d(LANDEVIK_API_TAG, "API ERROR: status [ "+statusCode+" ]\n[ "+response.toString()+" ]");
			if (response.has("error") || response.has("errors")) {
				try {
					JSONObject errorObject = response.getJSONObject("error");
					return errorObject.getString("message");
				} catch (JSONException e) {
					e.printStackTrace();

					try {
						List<APIError> errors = new ArrayList<>();
						JSONArray errorArray = response.getJSONArray("errors");
						for (int i = 0; i < errorArray.length(); i++) {
							// Each array element must be a JSON object that wraps its fields in an
							// "error" object; a missing wrapper is read as an empty object.
							errors.add(APIError.fromJson(getJSONObject((JSONObject) errorArray.get(i), "error").toString()));
						}
						String errorString = "";
						// The counter puts a newline before every message except the first, so the
						// text has no leading or trailing newline.
						int i = 0;
						for (APIError error : errors) {
							if (i != 0) {
								errorString += "\n";
							}
							errorString += error.getMessage();
							i++;
						}
						return errorString;
					} catch (JSONException ee) {
						ee.printStackTrace();
					}
				}
			}
		} else if (statusMessages.get(statusCode) != 0) {
			// SparseIntArray returns 0 for keys it lacks, so 0 means the HTTP status has no
			// message. For example, 815 with an empty body gives the incorrect-password string.
			return Core.context.getResources().getString(statusMessages.get(statusCode));
		}
		return errorDefault;
	}

	public JSONArray getJSONArray(JSONObject response, String property) {
		// Gives an empty array instead of throwing when the property is missing or is not an
		// array.
		JSONArray value = new JSONArray();
		try {
			value = response.getJSONArray(property);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}

	public JSONObject getJSONObject(JSONObject response, String property) {
		// Gives an empty object instead of throwing, so callers such as toObject(data, name) get
		// an entity built from "{}".
		JSONObject value = new JSONObject();
		try {
			value = response.getJSONObject(property);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}

	public String getJSONProperty(JSONObject response, String property) {
		// Gives null when the property is missing.
		String value = null;
		try {
			value = response.getString(property);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Some names share a value, such as 814, 825 and 831. Lookups see only the number, so those
	 * names cannot be told apart.
	 */
	public final static class STATUS {
		public static final int
		// login errors
		CODE_NON_EXISTENT_ACCOUNT = 814,
				CODE_FESSER_DOESNT_EXIST = 814,
				CODE_INCORRECT_PASSWORD = 815,
				CODE_PASSWORD_TOO_SHORT = 808,
				CODE_BAD_EMAIL = 809,
				CODE_NAME_TAKEN = 812,
				CODE_NAME_TAKEN_TEMP = 400,
				CODE_LOGIN_REQUIRED_PARAMS = 816, // login parameters missing
				CODE_IMPROPER_TOKEN = 817, // improper token sent
				CODE_NO_SECRET_TOKEN = 818, // no secret token sent
				CODE_OUTDATED_SECRET_TOKEN = 819,
				CODE_INVALID_OUTDATE_TOKEN = 820, // outdated secret token
				// Topic errors
				CODE_INCORRECT_FESSER_ID = 821, // FesserId did not match the token's FesserId
				CODE_ACCOUNT_SUSPENDED = 822, // the account is suspended by admins
				// Comment errors
				CODE_EMPTY_COMMENT = 823,
				CODE_COMMENT_REQUIRED_PARAMS = 824, // parameters are not satisfied
				// Community errors
				CODE_EMAIL_EMPTY_OR_NONSTANDARD = 825, // no email or wrong email format
				CODE_NO_SUCH_COMMUNITY = 825, // no such community
				CODE_EMAIL_TAKEN = 811,
				CODE_NAME_TOO_SHORT = 810,
				CODE_FESSER_SIGNUP_REQUIRED = 813,
				CODE_ID_SHOULD_BE_INT_OR_INT_STRING = 826, // Id should be int or int string
				CODE_CANNOT_ACCESS_OTHER_TIMELINES = 827, // cannot access other's timelines
				CODE_UNEXPECTED_ERROR_OCCURED = 828, // an unexpected error occured
				CODE_POST_PARAMS_INCORRECT = 831, // post parameters are not correct
				CODE_TOPIC_NOT_FOUND = 829, // The topic cannot be found by its Id
				CODE_SELF_BLOCK_ERROR = 836, // A user cannot block himself
				CODE_SELF_FOLLOW_ERROR = 837, // A user cannot follow himself
				CODE_POST_CONTENT_CANNOT_BE_EMPTY = 830, // the content cannot be empty
				CODE_MODERATOR_STATUS_REQUIRED = 834, // A minimum status of moderator is required to access
				CODE_PARAMETERS_NOT_SATISFIED = 831, // parameters must be satisfied
				CODE_POST_NOT_FOUND = 832, // the post cannot be found
				CODE_UNAUTHORIZED_ACCESS = 835, // Unauthorized access
				CODE_POST_JUDGEMENT_NOT_FOUND = 833; // The post has not been judged yet.
	}

	/**
	 * Filled by an instance initializer, once per API object, and a later put for the same key
	 * replaces the earlier one. So 814 ends up mapped to status_fesser_doesnt_exist. It is also
	 * keyed by HTTP status, so an empty-bodied HTTP 400 shows the name-taken message.
	 */
	private final SparseIntArray statusMessages = new SparseIntArray() {
		{
			put(STATUS.CODE_NON_EXISTENT_ACCOUNT, R.string.status_non_existent_account);
			put(STATUS.CODE_INCORRECT_PASSWORD, R.string.status_incorrect_password);
			put(STATUS.CODE_PARAMETERS_NOT_SATISFIED, R.string.status_invalid_request);

			// user/sign /up
			put(STATUS.CODE_PASSWORD_TOO_SHORT, R.string.status_password_too_short);
			put(STATUS.CODE_BAD_EMAIL, R.string.status_improper_email);
			put(STATUS.CODE_NAME_TOO_SHORT, R.string.status_improper_username);
			put(STATUS.CODE_EMAIL_TAKEN, R.string.status_email_taken);
			put(STATUS.CODE_NAME_TAKEN, R.string.status_name_taken);
			put(STATUS.CODE_NAME_TAKEN_TEMP, R.string.status_name_taken);
			put(STATUS.CODE_FESSER_SIGNUP_REQUIRED, R.string.status_signup_required);

			// createtoken
			put(STATUS.CODE_NON_EXISTENT_ACCOUNT, R.string.status_fesser_doesnt_exist);
			put(STATUS.CODE_INCORRECT_PASSWORD, R.string.status_incorrect_password);
			put(STATUS.CODE_LOGIN_REQUIRED_PARAMS, R.string.status_wrong_login_params);

			// token
			put(STATUS.CODE_IMPROPER_TOKEN, R.string.status_improper_token);
			put(STATUS.CODE_NO_SECRET_TOKEN, R.string.status_no_secret_token);
			put(STATUS.CODE_INVALID_OUTDATE_TOKEN, R.string.status_invalid_outdated_token);

			// topic
			put(STATUS.CODE_OUTDATED_SECRET_TOKEN, R.string.status_invalid_outdated_token); // TODO check this error
			put(STATUS.CODE_INCORRECT_FESSER_ID, R.string.status_incorrect_fesser_id);
			put(STATUS.CODE_ACCOUNT_SUSPENDED, R.string.status_account_suspended);
			put(STATUS.CODE_TOPIC_NOT_FOUND, R.string.status_topic_not_found);
			put(STATUS.CODE_UNAUTHORIZED_ACCESS, R.string.status_unauthorized_access);

			// comment
			put(STATUS.CODE_EMPTY_COMMENT, R.string.status_comment_empty);
			put(STATUS.CODE_COMMENT_REQUIRED_PARAMS, R.string.status_comment_params_wrong);

			// community
			put(STATUS.CODE_EMAIL_EMPTY_OR_NONSTANDARD, R.string.status_email_empty);
			// Same key as the entry above (825), so only this message is kept.
			put(STATUS.CODE_NO_SUCH_COMMUNITY, R.string.status_no_such_community);

			// Fansup
			put(STATUS.CODE_ID_SHOULD_BE_INT_OR_INT_STRING, R.string.status_invalid_id);
			put(STATUS.CODE_CANNOT_ACCESS_OTHER_TIMELINES, R.string.status_forbid_timeline);
			put(STATUS.CODE_UNEXPECTED_ERROR_OCCURED, R.string.status_unexpected_error);

			// Diversity
			put(STATUS.CODE_POST_PARAMS_INCORRECT, R.string.status_post_params_invalid);
			put(STATUS.CODE_POST_CONTENT_CANNOT_BE_EMPTY, R.string.status_post_cannot_be_empty);
			put(STATUS.CODE_POST_NOT_FOUND, R.string.status_post_not_found);
			put(STATUS.CODE_POST_JUDGEMENT_NOT_FOUND, R.string.status_post_judgment_not_found);

			// Diversity moderation
			put(STATUS.CODE_MODERATOR_STATUS_REQUIRED, R.string.status_moderator_status_required);
			put(STATUS.CODE_UNAUTHORIZED_ACCESS, R.string.status_unauthorized_access);

			// follow, block
			put(STATUS.CODE_SELF_BLOCK_ERROR, R.string.status_self_block_error);
			put(STATUS.CODE_SELF_FOLLOW_ERROR, R.string.status_self_follow_error);
		}
	};

    /**
     * Resolves the resource ID through Core.context, which must be set before this is called.
     */
    protected String getErrorString(int resourceId) {
        return Core.context.getResources().getString(resourceId);
    }

	public T toObject(JSONObject data) {
		// Goes through the JSON text, so any JSONObject reaches Gson the same way as a raw string.
		return toObject(data.toString());
	}

	protected T toObject(JSONObject data, String objectName) {
		// A missing property gives an entity parsed from "{}", with none of its fields set from
		// JSON, rather than null.
		return toObject(getJSONObject(data, objectName));
	}

	public T toObject(String data) {
		return gson.fromJson(data, getPersistentClass());
	}

	/**
	 * The TypeToken is raw, so H is only what the caller assumes. A mismatch shows up later as a
	 * ClassCastException when an element is used.
	 */
	protected <H> List<H> toList(String json, TypeToken typeToken) {
		return gson.fromJson(json, typeToken.getType());
	}

	protected <H> List<H> toList(JSONObject data, TypeToken typeToken) {
		return gson.fromJson(data.toString(), typeToken.getType());
	}

	protected <H> List<H> toList(JSONArray data, TypeToken typeToken) {
		return gson.fromJson(data.toString(), typeToken.getType());
	}

	protected <H> List<H> toList(String data, TypeToken typeToken, Class<H> persistentClass) {
		return gson.fromJson(data, typeToken.getType());
	}

	protected List<T> toList(JSONArray data) {
		// Uses the entity list token, so each element becomes an instance of the persistent class,
		// not a map.
		return toList(data.toString(), getListTypeToken());
	}

	public List<T> toList(String data) {
		return toList(data, getListTypeToken());
	}

	public String toJson(List<T> list) {
		// Serializes with the same list type that toList reads, so the output can be parsed back
		// by toList(String).
		return gson.toJson(list, getListTypeToken().getType());
	}

	/**
	 * These hooks hand the input back unchanged; a subclass that overrides them can store the
	 * results and return what should be used.
	 */
	protected List<T> cache(List<T> entities, URI requestUri) {
		return entities;
	}

	protected List<T> cache(List<T> entities) {
		return entities;
	}

	protected T cache(T entity) {
		return entity;
	}

	// TODO write Result wrapper class for status, success, failure
	public class HttpResponseHandler extends JsonHttpResponseHandler {
		/**
		 * Null when the no-argument constructor is used, which is why each forwarding method
		 * checks it first.
		 */
		private Callback<?> callback;

		public HttpResponseHandler(Callback<?> callback) {
			this.callback = callback;
		}

		public HttpResponseHandler() {
		}

		@Override
		protected void handleMessage(Message msg) {
			// Only messages whose payload has at least three elements are inspected. Index 0 is
			// read as the status code and index 2 as the body bytes; all other messages go
			// straight to the superclass.
			Object[] response = (Object[]) msg.obj;

			if (response != null && response.length >= 3) {
				JSONObject responseObject = null;
				try {
					// The body is parsed here only to look for the token error, and the superclass
					// parses it again. Arrays, strings or unparsable bodies skip the login check.
					Object jsonResponse = parseResponse((byte[]) response[2]);
					if (jsonResponse instanceof JSONObject) {
						responseObject = (JSONObject) jsonResponse;
					}
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
				if (responseObject != null) {
					checkLogin((int) response[0], responseObject);
				}
			}
			// Always runs, so the caller's callbacks still fire after a logout event has been
			// posted.
			super.handleMessage(msg);
		}

		protected void checkLogin(int statusCode, JSONObject response) {
			if (loginNeeded(statusCode, response)) {
				logout();
			}
		}

		protected void logout() {
			// The false argument is passed to LogoutEvent's constructor; subscribers on the
			// default EventBus decide how to log out.
			EventBus.getDefault().post(new LogoutEvent(false));
		}

		protected boolean loginNeeded(int statusCode, JSONObject response) {
			boolean isNeeded = false;
			try {
				if (response.has("error")) {
					JSONObject errorRes = response.getJSONObject("error");
					// Only code 820 triggers a logout; for example {"error":{"code":820}} returns
					// true, while 819 or an "error" without "code" returns false.
					isNeeded = errorRes.has("code") && errorRes.getInt("code") == STATUS.CODE_INVALID_OUTDATE_TOKEN;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return isNeeded;
		}

		/**
		 * Runs when the body is not JSON. Statuses 200, 201, 202, 203 and 204 go to onSuccess with
		 * an empty object, while any other status, for example 500, reports "500 an error
		 * occurred.". A 206 counts as a failure.
		 */
		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			// we hit this when we don't get a JSON response, but we do get a status.
			if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_CREATED && statusCode != HttpStatus.SC_ACCEPTED && statusCode != HttpStatus.SC_NON_AUTHORITATIVE_INFORMATION && statusCode != HttpStatus.SC_NO_CONTENT) {
				if (callback != null) {
					callback.failure(statusCode + " an error occurred.");
				}
			} else {
				// a 2xx status without a JSON body still counts as success
				onSuccess(statusCode, headers, new JSONObject());
			}
		}


		/**
		 * A null errorResponse sends getErrorMessage to the statusMessages lookup by HTTP status.
		 */
		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			// TODO set description strings
			if (callback != null) {
				callback.failure(getErrorMessage(statusCode, errorResponse));
			}
		}

		@Override
		public void onStart() {
			// Lets the Callback show its progress indicator when the request starts.
			if (callback != null) {
				callback.onStart();
			}
		}

		@Override
		public void onFinish() {
			// Lets the Callback hide its progress indicator once the request ends, after either
			// success or failure.
			if (callback != null) {
				callback.onFinish();
			}
		}

	}
}
