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

    /** The post as the viewer gets it from the server. */
    public static JsonObject view(ApiServer server, String viewer, String postId) {
        return server.store.post(server.store.post(postId), server.store.user(viewer));
    }

    /** A comment by the user on the post; returns its id. */
    public static long comment(ApiServer server, String author, String postId, String content) {
        JsonObject body = new JsonObject();
        body.addProperty("content", content);
        return server.store.createComment(postId, server.store.user(author), body).getAsJsonObject("comment").get("id").getAsLong();
    }

    /** The comment as the viewer gets it from the server. */
    public static JsonObject commentView(ApiServer server, String viewer, long commentId) {
        return server.store.comment(server.store.comment(String.valueOf(commentId)), server.store.user(viewer));
    }
}
