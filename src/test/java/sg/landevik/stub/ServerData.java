package sg.landevik.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * Arranges what other users do on the server, straight into its state, for the app's tests.
 */
public class ServerData {
    /** A post by the user to the community; returns its id. */
    public static String post(ApiServer server, String author, String community, String content) {
        JsonObject body = new JsonObject();
        JsonArray targets = new JsonArray();
        targets.add(new JsonPrimitive(community));
        body.add("targets", targets);
        body.addProperty("content", content);
        return server.store.createPost(body, server.store.user(author)).getAsJsonObject("post").get("id").getAsString();
    }

    /** The user follows the community. */
    public static void follow(ApiServer server, String user, String community) {
        server.store.follow(community, server.store.user(user), true);
    }

    /** The server drops the token, as it does an outdated one: its next use answers error 820. */
    public static void expire(ApiServer server, String token) {
        server.store.logout(token, null);
    }

    /** The account as its owner sees it, with the date of birth given at sign-up (epoch ms). */
    public static JsonObject account(ApiServer server, String name) {
        Store.User u = server.store.user(name);
        JsonObject o = server.store.user(u, u);
        o.addProperty("date_of_birth", u.born);
        return o;
    }
}
