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

    /** The user follows, mutes or blocks the other user (an action of Store.relate). */
    public static void relate(ApiServer server, String user, String action, String other) {
        server.store.relate(action, other, server.store.user(user));
    }

    /** The user pins the topic. */
    public static void pin(ApiServer server, String user, String topic) {
        server.store.pin(topic, server.store.user(user), true);
    }

    /** The moderator rejects the post. */
    public static void reject(ApiServer server, String moderator, String post) {
        server.store.moderate(post, server.store.user(moderator), false);
    }
}
