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

    /** A post by the user to the community about the topic; returns its id. */
    public static String postAbout(ApiServer server, String author, String community, String topic, String content) {
        JsonObject body = new JsonObject();
        JsonArray targets = new JsonArray();
        targets.add(new JsonPrimitive(community));
        body.add("targets", targets);
        JsonArray topics = new JsonArray();
        topics.add(new JsonPrimitive(topic));
        body.add("topics", topics);
        body.addProperty("content", content);
        return server.store.createPost(body, server.store.user(author)).getAsJsonObject("post").get("id").getAsString();
    }

    /** The user follows, mutes or blocks (the action) the other user. */
    public static void relate(ApiServer server, String user, String action, String other) {
        server.store.relate(action, other, server.store.user(user));
    }

    /** An anonymous post by the user to the community. */
    public static void postAnonymously(ApiServer server, String author, String community, String content) {
        server.store.post(post(server, author, community, content)).hideName = true;
    }
}
