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

    /** The posts on the server, oldest first, each as "content @target #topic" with hide_name as "(anonymous)". */
    public static java.util.List<String> posts(ApiServer server) {
        java.util.List<String> list = new java.util.ArrayList<>();
        for (int i = 1; ; i++) {
            Store.Post p;
            try {
                p = server.store.post(String.valueOf(i));
            } catch (Store.Fail e) {
                return list;
            }
            String s = p.content.trim() + (p.hideName ? " (anonymous)" : "");
            for (Store.Community c : p.targets) {
                s += " @" + c.nickname;
            }
            for (Store.Topic t : p.topics) {
                s += " #" + t.name;
            }
            list.add(s);
        }
    }
}
