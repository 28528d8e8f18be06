/*
 * Parses the JSON text of one API error into its numeric code and its message.
 */
package sg.landevik.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One error object of an "errors" array: {"code": 812, "message": "..."}.
 */
public class APIError {
    private int code;
    private String message;

    public static APIError fromJson(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        APIError error = new APIError();
        // A missing or non-numeric code becomes 0, but getString on the next line throws
        // JSONException when there is no message, so only the message is required.
        error.code = object.optInt("code");
        error.message = object.getString("message");
        return error;
    }

    public String getMessage() {
        return message;
    }
}
