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

    /** The push registration ids the server holds, each with its owner ("user:<id>"). */
    @SuppressWarnings("unchecked")
    public static java.util.Map<String, String> pushIds(ApiServer server) throws Exception {
        java.lang.reflect.Field gcm = Store.class.getDeclaredField("gcm");
        gcm.setAccessible(true);
        return (java.util.Map<String, String>) gcm.get(server.store);
    }

    /** The user's own referral code. */
    public static String referralCode(ApiServer server, String user) {
        return server.store.user(user).code;
    }

    /** Whether the user signed up through someone's referral. */
    public static boolean referred(ApiServer server, String user) {
        return server.store.user(user).referred;
    }

    /** A comment by the user on the post; returns its id. */
    public static String comment(ApiServer server, String author, String post, String content) {
        JsonObject body = new JsonObject();
        body.addProperty("content", content);
        return server.store.createComment(post, server.store.user(author), body).getAsJsonObject("comment").get("id").getAsString();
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

    /** The post as the viewer gets it from the server. */
    public static JsonObject view(ApiServer server, String viewer, String postId) {
        return server.store.post(server.store.post(postId), server.store.user(viewer));
    }

    /** The comment as the viewer gets it from the server. */
    public static JsonObject commentView(ApiServer server, String viewer, long commentId) {
        return server.store.comment(server.store.comment(String.valueOf(commentId)), server.store.user(viewer));
    }

    /** The server drops the token, as it does an outdated one: its next use answers error 820. */
    public static void expire(ApiServer server, String token) {
        server.store.logout(token, null);
    }

    /** Whether the server still takes the token. */
    public static boolean accepts(ApiServer server, String token) {
        return server.store.session(token) != null;
    }

    /** The networks the post was shared to, as logged. */
    public static java.util.List<String> shares(ApiServer server, String post) {
        return server.store.post(post).shares;
    }

    /** The account as its owner sees it, with the date of birth given at sign-up (epoch ms). */
    public static JsonObject account(ApiServer server, String name) {
        Store.User u = server.store.user(name);
        JsonObject o = server.store.user(u, u);
        o.addProperty("date_of_birth", u.born);
        return o;
    }

    /** A post by the user to the community about the topic. */
    public static void postAbout(ApiServer server, String author, String community, String topic, String content) {
        server.store.post(post(server, author, community, content)).topics.add(server.store.topic(topic, true));
    }

    /** An anonymous post by the user to the community; returns its id. */
    public static String postAnonymously(ApiServer server, String author, String community, String content) {
        String id = post(server, author, community, content);
        server.store.post(id).hideName = true;
        return id;
    }
}
