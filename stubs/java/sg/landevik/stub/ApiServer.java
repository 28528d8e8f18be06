/*
 * Answers every request through handle, which builds a route key from the method and the path
 * after /v1/, with each odd-numbered segment replaced by *. It then resolves the caller: public
 * keys take an optional session and all others demand a valid token. route dispatches the key to
 * one Store call, passing the path segments, query map, JSON body, user, token, device id and a
 * one-slot status array that some routes set to 201. A Store.Fail becomes its status and an error
 * object, any other RuntimeException becomes a 500, and a null result is sent with no body.
 */
package sg.landevik.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A small working replacement of the app's REST server, written from the client's calls
 * (spec/api.md), for local runs and tests. It serves the paths of settings.json under /v1/ with
 * the JDK HttpServer and Gson; its state lives in memory (Store) and every start begins again
 * from stubs/seed.json. Errors answer {"error":{"code":8xx,"message":"..."}} with a 4xx status.
 * Run it with main (port 8765, or the first argument).
 */
public class ApiServer implements HttpHandler {
    public static final int PORT = 8765;
    private static final List<String> PUBLIC = Arrays.asList("POST login", "GET logout", "POST register",
            "POST register/*", "GET check_name/*", "GET check_email/*", "POST gcm/*", "DELETE gcm/*");
    private final HttpServer server;
    final Store store;

    private ApiServer(int port) throws IOException {
        store = new Store(Store.readSeed());
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this);
        server.start();
    }

    /** Starts a server on the port with fresh state from the seed. */
    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port);
        System.out.println("API server on http://localhost:" + port + "/v1/");
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String key = "";
        int[] status = {200};
        JsonElement result;
        try {
            if (!path.startsWith("/v1/")) {
                throw new Store.Fail(404, 828, "No such route");
            }
            String[] s = path.substring(4).split("/");
            if (s[0].equals("check") && s.length > 1) {
                s = new String[] {"check_" + s[1], s.length > 2 ? s[2] : ""};
            }
            // the key names the route with its ids as *, e.g. "POST posts/*/judge/*"
            StringBuilder k = new StringBuilder(method);
            for (int i = 0; i < s.length; i++) {
                k.append(i == 0 ? " " : "/").append(i % 2 == 1 ? "*" : s[i]);
            }
            key = k.toString();
            String token = ex.getRequestHeaders().getFirst("X-Fesser-Auth-Token");
            String device = ex.getRequestHeaders().getFirst("X-Device-UUID");
            Store.User me = PUBLIC.contains(key) ? store.session(token) : store.auth(token);
            result = route(key, s, query(ex), body(ex), me, token, device, status);
            if (key.equals("POST posts/*/comments")) {
                ex.getResponseHeaders().set("Location", "http://" + ex.getRequestHeaders().getFirst("Host")
                        + "/v1/comments/" + result.getAsJsonObject().getAsJsonObject("comment").get("id"));
            }
        } catch (Store.Fail f) {
            status[0] = f.status;
            // check_name and check_email tell "taken" by a status without a JSON body
            result = key.startsWith("GET check_") && f.status == 409 ? null : error(f.code, f.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            status[0] = 500;
            result = error(828, "An unexpected error occurred");
        }
        byte[] out = result == null ? new byte[0] : result.toString().getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status[0], out.length == 0 ? -1 : out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private static JsonObject error(int code, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("code", code);
        e.addProperty("message", message);
        return Store.wrap("error", e);
    }

    private static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                q.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        return q;
    }

    /** The JSON object body, in UTF-8. */
    private static JsonObject body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        String text = new String(bytes.toByteArray(), "UTF-8");
        if (text.trim().isEmpty()) {
            return new JsonObject();
        }
        try {
            return new JsonParser().parse(text).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Store.Fail(400, 831, "The request body must be a JSON object");
        }
    }

    private JsonElement route(String key, String[] s, Map<String, String> q, JsonObject b, Store.User me,
                              String token, String device, int[] status) {
        JsonObject ok = new JsonObject();
        switch (key) {
            case "POST login":
                return store.login(b, device);
            case "GET logout":
                store.logout(token, device);
                return ok;
            case "POST register":
            case "POST register/*":
                status[0] = 201;
                return store.register(b, s.length > 1 ? s[1] : null);
            case "GET check_name/*":
                store.checkName(s[1]);
                return ok;
            case "GET check_email/*":
                store.checkEmail(s[1]);
                return ok;
            case "POST gcm/*":
            case "DELETE gcm/*":
                store.gcm(s[1], me, device, key.startsWith("POST"));
                return ok;
            case "GET fessers/*":
                return Store.wrap("user", store.user(store.user(s[1]), me));
            case "POST fessers/*/delete":
                return store.deleteUser(s[1], me);
            case "PUT fessers/*/shoutout":
                return store.shoutout(s[1], me, b);
            case "POST fessers/*/follow":
            case "POST fessers/*/unfollow":
            case "POST fessers/*/mute":
            case "POST fessers/*/unmute":
            case "POST fessers/*/block":
            case "POST fessers/*/unblock":
                return store.relate(s[2], s[1], me);
            case "GET fessers/*/followers":
            case "GET fessers/*/following":
            case "GET fessers/*/muted":
            case "GET fessers/*/blocked":
                return store.userList(s[2], s[1], me);
            case "GET fessers/*/rewards":
                return store.rewards(s[1], me);
            case "GET fessers/*/activity":
                return store.activity(s[1], me, q.get("since"));
            case "GET fessers/*/communities":
                return store.userCommunities(s[1], me);
            case "GET fessers/*/topics":
                return store.userTopics(s[1], me);
            case "GET fessers/*/bookmarks":
                return store.bookmarks(s[1], me);
            case "GET fessers/*/feed":
                return store.feed(s[1], me, q);
            case "GET fessers/*/posts":
                return store.userPosts(s[1], me, q);
            case "GET trending":
                return store.trending(me);
            case "GET search":
            case "GET search/*":
                return store.search(s.length > 1 ? s[1] : "", me);
            case "POST posts":
                status[0] = 201;
                return store.createPost(b, me);
            case "GET posts/*":
                return Store.wrap("post", store.post(store.post(s[1]), me));
            case "POST posts/*/judge/*":
                return store.judge(s[1], s[3], me);
            case "POST posts/*/accept":
            case "POST posts/*/reject":
                return store.moderate(s[1], me, s[2].equals("accept"));
            case "POST posts/*/refess":
                return store.refess(s[1], me);
            case "POST posts/*/bookmark":
            case "POST posts/*/unbookmark":
                return store.bookmark(s[1], me, s[2].equals("bookmark"));
            case "POST posts/*/flag":
                return store.flag(s[1], me, b);
            case "POST posts/*/share/*":
                return store.share(s[1], s[3]);
            case "GET posts/*/refessers":
                return store.refessers(s[1], me);
            case "GET posts/*/comments":
                return store.comments(s[1], me, q.get("before"));
            case "POST posts/*/comments":
                status[0] = 201;
                return store.createComment(s[1], me, b);
            case "GET comments/*":
                return Store.wrap("comment", store.comment(store.comment(s[1]), me));
            case "POST comments/*/heart":
            case "POST comments/*/unheart":
                return store.heart(s[1], me, s[2].equals("heart"));
            case "POST comments/*/flag":
                return store.flagComment(s[1], me);
            case "GET communities":
                return store.communities(q.get("region"), me);
            case "GET regions":
                return store.regions();
            case "GET communities/*":
                return Store.wrap("community", store.community(store.community(s[1]), me));
            case "GET communities/*/followers":
            case "GET communities/*/moderators":
                return store.communityUsers(s[1], me, s[2]);
            case "GET communities/*/moderator":
                return store.isModerator(s[1], me);
            case "POST communities/*/follow":
            case "POST communities/*/unfollow":
                return store.follow(s[1], me, s[2].equals("follow"));
            case "POST communities/*/join/*":
                return store.join(s[1], s[3], me);
            case "GET communities/*/posts":
                return store.communityPosts(s[1], me, q);
            case "GET topics/*":
                return Store.wrap("topic", store.topic(store.topic(s[1], false), me));
            case "POST topics/*/pin":
            case "POST topics/*/unpin":
                return store.pin(s[1], me, s[2].equals("pin"));
            case "GET topics/*/followers":
                return store.topicFollowers(s[1], me);
            case "GET topics/*/posts":
                return store.topicPosts(s[1], me, q);
            default:
                throw new Store.Fail(404, 828, "No such route");
        }
    }
}
