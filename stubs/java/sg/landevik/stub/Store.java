/*
 * Keeps users, communities, topics, posts and comments in lists and maps for as long as the server
 * runs, and builds each JSON view when it is asked for. Truths, falses, refesses and fess_score
 * are recounted over all posts on every view instead of being stored. Users, communities and posts
 * take their list size plus one as their id, and comments take the next value of a counter. A
 * token maps to its user until logout or until that user deletes the account.
 */
package sg.landevik.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * In-memory state of the replacement REST server (ApiServer): users, communities, topics, posts
 * and comments, seeded from stubs/seed.json, and their JSON as the client's Gson parsing reads it.
 * Every flag in a view is relative to the viewer. Not thread-safe: the server handles one request
 * at a time.
 */
class Store {
    static final int PAGE = 40;
    private static final String ALNUM = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** An error answer: HTTP status, 8xx code and message. */
    static class Fail extends RuntimeException {
        final int status, code;

        Fail(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    static class User {
        int id, fredits;
        long born;
        String name, email, password, gender, shoutout = "", code;
        boolean referred, deleted;
        Set<User> following = new LinkedHashSet<>(), muted = new LinkedHashSet<>(), blocked = new LinkedHashSet<>();
        List<Post> saves = new ArrayList<>();
        List<User> referrals = new ArrayList<>();
    }

    static class Community {
        int id;
        String nickname, fullName, description, region;
        List<String> domains = new ArrayList<>();
        Set<User> moderators = new LinkedHashSet<>(), members = new LinkedHashSet<>(), followers = new LinkedHashSet<>();
        Date created = new Date();
    }

    static class Topic {
        String name;
        Set<User> pins = new LinkedHashSet<>();
        Date created = new Date(), updated = created;
    }

    static class Post {
        int id, verdict;
        User author;
        String content;
        boolean hideName;
        List<Community> targets = new ArrayList<>();
        List<Topic> topics = new ArrayList<>();
        Date created = new Date();
        Map<User, Integer> votes = new HashMap<>();
        List<User> refessers = new ArrayList<>();
        Map<User, String> flags = new HashMap<>();
        List<String> shares = new ArrayList<>();
        List<Comment> comments = new ArrayList<>();
    }

    static class Comment {
        int id;
        Post post;
        User author;
        String content;
        Date created = new Date();
        Set<User> hearts = new LinkedHashSet<>(), flags = new LinkedHashSet<>();
    }

    private final List<User> users = new ArrayList<>();
    private final List<Community> communities = new ArrayList<>();
    private final Map<String, Topic> topics = new HashMap<>();
    private final List<Post> posts = new ArrayList<>();
    private final Map<Integer, Comment> comments = new HashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, String> tokenDevices = new HashMap<>();
    private final Map<String, String> gcm = new HashMap<>();
    private int nextComment = 1;

    Store(JsonObject seed) {
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = addUser(s(o, "pseudonym"), s(o, "email"), s(o, "password"), s(o, "gender"));
            u.shoutout = s(o, "shoutout") == null ? "" : s(o, "shoutout");
        }
        for (JsonElement e : seed.getAsJsonArray("communities")) {
            JsonObject o = e.getAsJsonObject();
            Community c = new Community();
            c.id = communities.size() + 1;
            c.nickname = s(o, "nickname");
            c.fullName = s(o, "full_name");
            c.description = s(o, "description");
            c.region = s(o, "region");
            for (JsonElement d : o.getAsJsonArray("domains")) {
                c.domains.add(d.getAsString());
            }
            for (JsonElement m : o.getAsJsonArray("moderators")) {
                c.moderators.add(user(m.getAsString()));
            }
            communities.add(c);
        }
        for (JsonElement e : seed.getAsJsonArray("topics")) {
            topic(e.getAsString(), true);
        }
    }

    /** Reads stubs/seed.json from the working directory or the nearest parent that has it. */
    static JsonObject readSeed() throws IOException {
        for (File d = new File("").getAbsoluteFile(); d != null; d = d.getParentFile()) {
            File f = new File(d, "stubs/seed.json");
            if (f.isFile()) {
                try (InputStreamReader r = new InputStreamReader(new FileInputStream(f), "UTF-8")) {
                    return new JsonParser().parse(r).getAsJsonObject();
                }
            }
        }
        throw new IOException("stubs/seed.json not found");
    }

    private static String s(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String random(int length) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) {
            b.append(ALNUM.charAt(RANDOM.nextInt(ALNUM.length())));
        }
        return b.toString();
    }

    private User addUser(String name, String email, String password, String gender) {
        User u = new User();
        u.id = users.size() + 1;
        u.name = name;
        u.email = email;
        u.password = password;
        u.gender = "f".equals(gender) ? "f" : "m";
        do {
            u.code = random(8);
        } while (byCode(u.code) != null);
        users.add(u);
        return u;
    }

    private User byCode(String code) {
        for (User u : users) {
            if (u.code.equalsIgnoreCase(code)) {
                return u;
            }
        }
        return null;
    }

    // ---- lookups ----

    /** A live user by numeric id or pseudonym. */
    User user(String key) {
        for (User u : users) {
            if (!u.deleted && (String.valueOf(u.id).equals(key) || u.name.equalsIgnoreCase(key))) {
                return u;
            }
        }
        throw new Fail(404, 814, "This fesser doesn't exist");
    }

    Community community(String key) {
        for (Community c : communities) {
            if (String.valueOf(c.id).equals(key) || c.nickname.equalsIgnoreCase(key)) {
                return c;
            }
        }
        throw new Fail(404, 825, "No such community");
    }

    /** A topic by name, case-insensitively; created when asked to, else 829. */
    Topic topic(String name, boolean create) {
        Topic t = topics.get(name.toLowerCase());
        if (t == null && create) {
            t = new Topic();
            t.name = name;
            topics.put(name.toLowerCase(), t);
        } else if (t == null) {
            throw new Fail(404, 829, "Topic not found");
        }
        return t;
    }

    Post post(String id) {
        for (Post p : posts) {
            if (String.valueOf(p.id).equals(id)) {
                return p;
            }
        }
        throw new Fail(404, 832, "Post not found");
    }

    Comment comment(String id) {
        Comment c = id.matches("\\d{1,9}") ? comments.get(Integer.valueOf(id)) : null;
        if (c == null) {
            throw new Fail(404, 824, "Comment not found");
        }
        return c;
    }

    /** The user of a token, or null. */
    User session(String token) {
        return token == null ? null : tokens.get(token);
    }

    User auth(String token) {
        if (token == null || token.isEmpty()) {
            throw new Fail(401, 818, "No secret token sent");
        }
        User u = tokens.get(token);
        if (u == null) {
            throw new Fail(401, 820, "Your session has expired, please log in again");
        }
        return u;
    }

    private static void own(String id, User me, int code) {
        if (!String.valueOf(me.id).equals(id)) {
            throw new Fail(403, code, code == 821 ? "Fesser id does not match the token" : "You cannot access other fessers' timelines");
        }
    }

    // ---- views ----

    static String date(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(d);
    }

    static JsonObject wrap(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private List<User> followers(User u) {
        List<User> list = new ArrayList<>();
        for (User x : users) {
            if (!x.deleted && x.following.contains(u)) {
                list.add(x);
            }
        }
        return list;
    }

    private static int votes(Post p, int value) {
        int n = 0;
        for (int v : p.votes.values()) {
            n += v == value ? 1 : 0;
        }
        return n;
    }

    JsonObject user(User u, User me) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("pseudonym", u.name);
        o.addProperty("shoutout", u.shoutout);
        o.addProperty("gender", u.gender);
        int truths = 0, falses = 0, refesses = 0, following = 0;
        for (Post p : posts) {
            if (p.author == u) {
                truths += votes(p, 1);
                falses += votes(p, -1);
                refesses += p.refessers.size();
            }
        }
        for (User x : u.following) {
            following += x.deleted ? 0 : 1;
        }
        o.addProperty("followers_count", followers(u).size());
        o.addProperty("followees_count", following);
        o.addProperty("posts_truth_count", truths);
        o.addProperty("posts_false_count", falses);
        o.addProperty("posts_refesses_count", refesses);
        o.addProperty("is_followed", me.following.contains(u));
        o.addProperty("is_following", u.following.contains(me));
        o.addProperty("is_muted", me.muted.contains(u));
        o.addProperty("is_blocked", me.blocked.contains(u));
        if (u.deleted) {
            o.addProperty("status", "deactivated");
        }
        if (u == me) {
            o.addProperty("email", u.email);
            o.addProperty("referral_code", u.code);
            o.addProperty("referred", u.referred);
            o.addProperty("fredits", u.fredits);
            o.addProperty("verified", true);
        }
        return o;
    }

    private JsonArray users(Iterable<User> list, User me) {
        JsonArray a = new JsonArray();
        for (User u : list) {
            if (!u.deleted) {
                a.add(user(u, me));
            }
        }
        return a;
    }

    JsonObject community(Community c, User me) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("nickname", c.nickname);
        o.addProperty("full_name", c.fullName == null ? "" : c.fullName);
        o.addProperty("description", c.description == null ? "" : c.description);
        o.addProperty("region", c.region);
        JsonArray domains = new JsonArray();
        for (String d : c.domains) {
            domains.add(new JsonPrimitive(d));
        }
        o.add("domains", domains);
        int count = 0;
        for (Post p : posts) {
            count += p.targets.contains(c) ? 1 : 0;
        }
        o.addProperty("total_members", c.members.size());
        o.addProperty("total_moderators", c.moderators.size());
        o.addProperty("total_followers", c.followers.size());
        o.addProperty("fess_score", count);
        o.addProperty("is_followed", c.followers.contains(me));
        o.addProperty("is_authenticated", c.members.contains(me) || c.moderators.contains(me));
        o.addProperty("is_moderated", c.moderators.contains(me));
        o.addProperty("created_at", date(c.created));
        return o;
    }

    private JsonArray communities(Iterable<Community> list, User me) {
        JsonArray a = new JsonArray();
        for (Community c : list) {
            a.add(community(c, me));
        }
        return a;
    }

    JsonObject topic(Topic t, User me) {
        JsonObject o = new JsonObject();
        o.addProperty("id", t.name);
        o.addProperty("name", t.name);
        o.addProperty("pins", t.pins.size());
        o.addProperty("pinned", t.pins.contains(me));
        int truths = 0, falses = 0, refesses = 0;
        for (Post p : posts) {
            if (p.topics.contains(t)) {
                truths += votes(p, 1);
                falses += votes(p, -1);
                refesses += p.refessers.size();
            }
        }
        o.addProperty("truths", truths);
        o.addProperty("falses", falses);
        o.addProperty("refesses", refesses);
        o.addProperty("fess_score", truths + falses + refesses);
        o.addProperty("created_at", date(t.created));
        o.addProperty("updated_at", date(t.updated));
        return o;
    }

    JsonObject post(Post p, User me) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("content", p.content);
        o.addProperty("created_at", date(p.created));
        o.add("author", p.hideName ? JsonNull.INSTANCE : user(p.author, me));
        o.addProperty("hide_name", p.hideName);
        o.addProperty("is_mine", p.author == me);
        o.addProperty("is_saved", me.saves.contains(p));
        o.addProperty("is_refessed", p.refessers.contains(me));
        o.addProperty("is_flagged", p.flags.containsKey(me));
        Integer vote = p.votes.get(me);
        o.addProperty("tf_vote", vote == null ? 0 : vote);
        o.addProperty("ar_vote", p.verdict);
        boolean moderated = false;
        JsonArray authenticated = new JsonArray();
        for (Community c : p.targets) {
            moderated |= !c.moderators.isEmpty();
            if (c.members.contains(p.author) || c.moderators.contains(p.author)) {
                authenticated.add(community(c, me));
            }
        }
        o.addProperty("open", moderated && p.verdict == 0);
        o.addProperty("truths", votes(p, 1));
        o.addProperty("falses", votes(p, -1));
        o.addProperty("refesses", p.refessers.size());
        o.addProperty("total_comments", p.comments.size());
        JsonObject targets = new JsonObject();
        targets.add("communities", communities(p.targets, me));
        JsonArray names = new JsonArray();
        for (Topic t : p.topics) {
            names.add(new JsonPrimitive(t.name));
        }
        targets.add("topics", names);
        o.add("targets", targets);
        o.add("authenticated", authenticated);
        List<User> refessers = new ArrayList<>(p.refessers);
        Collections.reverse(refessers);
        o.add("known_refessers", users(refessers, me));
        return o;
    }

    JsonObject comment(Comment c, User me) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("content", c.content);
        o.add("author", c.post.hideName && c.author == c.post.author ? JsonNull.INSTANCE : user(c.author, me));
        o.addProperty("post", c.post.id);
        o.addProperty("created_at", date(c.created));
        o.addProperty("hearts", c.hearts.size());
        o.addProperty("flags", c.flags.size());
        o.addProperty("is_hearted", c.hearts.contains(me));
        o.addProperty("is_flagged", c.flags.contains(me));
        return o;
    }

    /**
     * A page of a newest-first post list: the newest 40; with from and age=older the next 40
     * older than from; with from alone every newer post (at most 200). Bounds are exclusive.
     */
    JsonObject page(List<Post> newestFirst, Map<String, String> query, User me) {
        String from = query.get("from");
        boolean older = "older".equals(query.get("age"));
        int cursor = from != null && from.matches("\\d{1,9}") ? Integer.parseInt(from) : -1;
        int max = from != null && !older ? 200 : PAGE;
        JsonArray a = new JsonArray();
        for (Post p : newestFirst) {
            if (from != null && (older ? p.id >= cursor : p.id <= cursor)) {
                continue;
            }
            if (a.size() == max) {
                break;
            }
            a.add(post(p, me));
        }
        return wrap("posts", a);
    }

    private List<Post> newest() {
        List<Post> list = new ArrayList<>(posts);
        Collections.reverse(list);
        return list;
    }

    // ---- accounts ----

    JsonObject register(JsonObject b, String referral) {
        String name = s(b, "name"), email = s(b, "email"), password = s(b, "password");
        checkName(name);
        checkEmail(email);
        if (password == null || password.length() < 8) {
            throw new Fail(400, 808, "The password must have at least 8 characters");
        }
        User u = addUser(name, email, password, s(b, "gender"));
        u.born = b.has("date_of_birth") ? b.get("date_of_birth").getAsLong() : 0;
        User referrer = referral == null ? null : byCode(referral);
        if (referrer != null && referrer != u) {
            u.referred = true;
            referrer.referrals.add(u);
            referrer.fredits += 5;
        }
        return wrap("user", user(u, u));
    }

    /** Throws 810 for an invalid name and an empty 409 for a taken one. */
    void checkName(String name) {
        if (name == null || !name.matches("[a-z0-9_]{1,15}") || name.matches("\\d+")) {
            throw new Fail(400, 810, "Pseudonyms have 1 to 15 lowercase letters, digits or _, not digits alone");
        }
        for (User u : users) {
            if (u.name.equalsIgnoreCase(name)) {
                throw new Fail(409, 812, "This pseudonym is taken");
            }
        }
    }

    void checkEmail(String email) {
        if (email == null || !email.matches("(?i)[\\w.-]+@([\\w-]+\\.)+[A-Z]{2,}")) {
            throw new Fail(400, 809, "Please enter a proper email");
        }
        for (User u : users) {
            if (email.equalsIgnoreCase(u.email)) {
                throw new Fail(409, 811, "This email is taken");
            }
        }
    }

    JsonObject login(JsonObject b, String device) {
        String id = s(b, "id"), password = s(b, "password");
        if (id == null || password == null) {
            throw new Fail(400, 816, "Pseudonym and password are required");
        }
        for (User u : users) {
            if (u.name.equalsIgnoreCase(id) || id.equalsIgnoreCase(u.email)) {
                if (u.deleted) {
                    throw new Fail(403, 822, "This account is deactivated");
                }
                if (!u.password.equals(password)) {
                    throw new Fail(401, 815, "Incorrect password");
                }
                String token = random(32);
                tokens.put(token, u);
                tokenDevices.put(token, device);
                JsonObject o = user(u, u);
                o.addProperty("secret_token", token);
                return wrap("user", o);
            }
        }
        throw new Fail(404, 814, "This fesser doesn't exist");
    }

    /** Revokes the token, or without one every token of the device. */
    void logout(String token, String device) {
        if (token != null && tokens.remove(token) != null) {
            tokenDevices.remove(token);
            return;
        }
        for (String t : new ArrayList<>(tokens.keySet())) {
            if (device != null && device.equals(tokenDevices.get(t))) {
                tokens.remove(t);
                tokenDevices.remove(t);
            }
        }
    }

    void gcm(String id, User me, String device, boolean add) {
        if (add) {
            gcm.put(id, me != null ? "user:" + me.id : "device:" + device);
        } else {
            gcm.remove(id);
        }
    }

    // ---- users ----

    JsonObject deleteUser(String id, User me) {
        own(id, me, 821);
        me.deleted = true;
        for (String t : new ArrayList<>(tokens.keySet())) {
            if (tokens.get(t) == me) {
                tokens.remove(t);
            }
        }
        return new JsonObject();
    }

    JsonObject shoutout(String id, User me, JsonObject b) {
        own(id, me, 821);
        String text = s(b, "shoutout");
        me.shoutout = text == null ? "" : text.length() > 200 ? text.substring(0, 200) : text;
        return new JsonObject();
    }

    /** follow, unfollow, mute, unmute, block and unblock. */
    JsonObject relate(String action, String id, User me) {
        User u = user(id);
        if (u == me && (action.equals("follow") || action.equals("block"))) {
            throw action.equals("follow") ? new Fail(400, 837, "You cannot follow yourself") : new Fail(400, 836, "You cannot block yourself");
        }
        if (action.equals("follow") && u.blocked.contains(me)) {
            throw new Fail(403, 835, "Unauthorized access");
        }
        if (action.equals("block")) {
            me.following.remove(u);
            u.following.remove(me);
        }
        boolean on = !action.startsWith("un");
        toggle(action.endsWith("follow") ? me.following : action.endsWith("mute") ? me.muted : me.blocked, u, on);
        return new JsonObject();
    }

    private static <T> void toggle(Collection<T> set, T item, boolean add) {
        if (add) {
            set.add(item);
        } else {
            set.remove(item);
        }
    }

    /** followers, following, muted and blocked lists, as {"user":{<key>:[...]}}. */
    JsonObject userList(String kind, String id, User me) {
        User u = user(id);
        if (kind.equals("muted") || kind.equals("blocked")) {
            own(id, me, 827);
        }
        Iterable<User> list = kind.equals("followers") ? followers(u) : kind.equals("following") ? u.following : kind.equals("muted") ? u.muted : u.blocked;
        String key = kind.equals("muted") ? "muted_users" : kind.equals("blocked") ? "blocked_users" : kind;
        return wrap("user", wrap(key, users(list, me)));
    }

    /** A bare array: the invite reward with the referral code, then one per referral. */
    JsonArray rewards(String id, User me) {
        own(id, me, 827);
        JsonArray a = new JsonArray();
        a.add(reward(1, "Invite friends", "Each friend who signs up with your link earns you 5 fredits.", me.code));
        for (User u : me.referrals) {
            a.add(reward(a.size() + 1, "Referral: 5 fredits", "@" + u.name + " joined with your code.", null));
        }
        return a;
    }

    private static JsonObject reward(int id, String title, String description, String code) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("title", title);
        o.addProperty("description", description);
        o.addProperty("referral_code", code);
        return o;
    }

    /** The viewer's own posts, anonymous ones included, as posts with activity fields. */
    JsonObject activity(String id, User me, String since) {
        own(id, me, 827);
        long after = since != null && since.matches("\\d{1,18}") ? Long.parseLong(since) : -1;
        JsonArray a = new JsonArray();
        for (Post p : newest()) {
            if (p.author == me && p.created.getTime() > after) {
                JsonObject o = post(p, me);
                int hearts = 0;
                for (Comment c : p.comments) {
                    hearts += c.hearts.size();
                }
                o.addProperty("judgements", p.votes.size());
                o.addProperty("total_Hearts", hearts);
                o.addProperty("banned", p.verdict == -1);
                a.add(o);
            }
        }
        return wrap("post_activity", a);
    }

    JsonObject userCommunities(String id, User me) {
        User u = user(id);
        List<Community> moderated = new ArrayList<>(), member = new ArrayList<>(), followed = new ArrayList<>();
        for (Community c : communities) {
            if (c.moderators.contains(u)) {
                moderated.add(c);
            }
            if (c.members.contains(u)) {
                member.add(c);
            }
            if (c.followers.contains(u)) {
                followed.add(c);
            }
        }
        JsonObject o = new JsonObject();
        o.add("moderator_of", communities(moderated, me));
        o.add("member_of", communities(member, me));
        o.add("following", communities(followed, me));
        return wrap("user", wrap("communities", o));
    }

    JsonObject userTopics(String id, User me) {
        User u = user(id);
        JsonArray a = new JsonArray();
        for (Topic t : sortedTopics()) {
            if (t.pins.contains(u)) {
                a.add(topic(t, me));
            }
        }
        return wrap("user", wrap("topics", a));
    }

    private List<Topic> sortedTopics() {
        List<Topic> list = new ArrayList<>(topics.values());
        Collections.sort(list, new Comparator<Topic>() {
            public int compare(Topic a, Topic b) {
                return a.name.compareToIgnoreCase(b.name);
            }
        });
        return list;
    }

    JsonObject bookmarks(String id, User me) {
        own(id, me, 827);
        JsonArray a = new JsonArray();
        for (Post p : me.saves) {
            a.add(post(p, me));
        }
        return wrap("user", wrap("saves", a));
    }

    /**
     * The home feed: own posts, named posts of followed users, posts they refessed, posts in
     * followed communities and under pinned topics; without muted or blocked authors.
     */
    JsonObject feed(String id, User me, Map<String, String> query) {
        own(id, me, 827);
        List<Post> list = new ArrayList<>();
        for (Post p : newest()) {
            if (p.author == me || !me.muted.contains(p.author) && visible(p.author, me) && followed(p, me)) {
                list.add(p);
            }
        }
        return page(list, query, me);
    }

    private static boolean followed(Post p, User me) {
        boolean in = !p.hideName && me.following.contains(p.author);
        for (User u : p.refessers) {
            in |= me.following.contains(u);
        }
        for (Community c : p.targets) {
            in |= c.followers.contains(me);
        }
        for (Topic t : p.topics) {
            in |= t.pins.contains(me);
        }
        return in;
    }

    /** A user's posts; anonymous ones only for their author. */
    JsonObject userPosts(String key, User me, Map<String, String> query) {
        User u = user(key);
        List<Post> list = new ArrayList<>();
        for (Post p : newest()) {
            if (p.author == u && (!p.hideName || u == me)) {
                list.add(p);
            }
        }
        return page(list, query, me);
    }

    /** The 20 most judged, refessed and commented posts; the top 10 topics, communities and fessers. */
    JsonObject trending(User me) {
        List<JsonObject> ps = new ArrayList<>(), ts = new ArrayList<>(), cs = new ArrayList<>(), us = new ArrayList<>();
        for (Post p : newest()) {
            if (p.verdict != -1 && visible(p.author, me)) {
                ps.add(post(p, me));
            }
        }
        for (Topic t : sortedTopics()) {
            ts.add(topic(t, me));
        }
        for (Community c : communities) {
            cs.add(community(c, me));
        }
        for (User u : users) {
            if (u != me && !u.deleted && visible(u, me)) {
                us.add(user(u, me));
            }
        }
        JsonObject o = new JsonObject();
        o.add("posts", top(ps, 20, "truths", "falses", "refesses", "total_comments"));
        o.add("topics", top(ts, 10, "fess_score"));
        o.add("communities", top(cs, 10, "fess_score"));
        o.add("users", top(us, 10, "followers_count"));
        return wrap("trending", o);
    }

    /** The first n views by the sum of the fields, in their order on a tie. */
    private static JsonArray top(List<JsonObject> views, int n, final String... fields) {
        Collections.sort(views, new Comparator<JsonObject>() {
            public int compare(JsonObject a, JsonObject b) {
                double d = 0;
                for (String f : fields) {
                    d += b.get(f).getAsDouble() - a.get(f).getAsDouble();
                }
                return (int) Math.signum(d);
            }
        });
        JsonArray a = new JsonArray();
        for (JsonObject o : views.subList(0, Math.min(n, views.size()))) {
            a.add(o);
        }
        return a;
    }

    /** Neither user blocked the other. */
    private static boolean visible(User u, User me) {
        return !me.blocked.contains(u) && !u.blocked.contains(me);
    }

    /** Fessers, communities and topics whose names contain the query; exact matches first. */
    JsonObject search(String query, User me) {
        String q = query.toLowerCase().replaceFirst("^[#@]", "");
        List<JsonObject> exact = new ArrayList<>(), partial = new ArrayList<>();
        if (!q.isEmpty()) {
            for (User u : users) {
                if (!u.deleted && visible(u, me) && u.name.contains(q)) {
                    result(u.name.equals(q) ? exact : partial, user(u, me), "fesser");
                }
            }
            for (Community c : communities) {
                String nick = c.nickname.toLowerCase();
                if (nick.contains(q) || c.fullName.toLowerCase().contains(q)) {
                    result(nick.equals(q) ? exact : partial, community(c, me), "community");
                }
            }
            for (Topic t : sortedTopics()) {
                if (t.name.toLowerCase().contains(q)) {
                    result(t.name.equalsIgnoreCase(q) ? exact : partial, topic(t, me), "topic");
                }
            }
        }
        JsonArray a = new JsonArray();
        exact.addAll(partial);
        for (JsonObject o : exact) {
            a.add(o);
        }
        return wrap("results", a);
    }

    private static void result(List<JsonObject> list, JsonObject o, String type) {
        o.addProperty("type", type);
        list.add(o);
    }

    // ---- posts ----

    JsonObject createPost(JsonObject b, User me) {
        String content = s(b, "content");
        if (content == null || content.trim().isEmpty()) {
            throw new Fail(400, 830, "The post cannot be empty");
        }
        if (content.length() > 5000 || !(b.get("targets") instanceof JsonArray)) {
            throw new Fail(400, 831, "The post parameters are invalid");
        }
        Post p = new Post();
        for (JsonElement e : b.getAsJsonArray("targets")) {
            Community c = community(e.getAsString().replaceFirst("^@", ""));
            if (!p.targets.contains(c)) {
                p.targets.add(c);
            }
        }
        if (p.targets.isEmpty()) {
            throw new Fail(400, 831, "Choose a community to post to");
        }
        if (b.get("topics") instanceof JsonArray) {
            for (JsonElement e : b.getAsJsonArray("topics")) {
                String name = e.getAsString().replaceFirst("^#", "");
                Topic t = name.isEmpty() ? null : topic(name, true);
                if (t != null && !p.topics.contains(t)) {
                    t.updated = new Date();
                    p.topics.add(t);
                }
            }
        }
        p.id = posts.size() + 1;
        p.author = me;
        p.content = content;
        p.hideName = b.has("hide_name") && b.get("hide_name").getAsBoolean();
        posts.add(p);
        return wrap("post", post(p, me));
    }

    JsonObject judge(String id, String value, User me) {
        Post p = post(id);
        if (!value.equals("1") && !value.equals("0")) {
            throw new Fail(400, 831, "The judgement must be 1 or 0");
        }
        p.votes.put(me, value.equals("1") ? 1 : -1);
        return new JsonObject();
    }

    JsonObject moderate(String id, User me, boolean accept) {
        Post p = post(id);
        boolean moderator = false;
        for (Community c : p.targets) {
            moderator |= c.moderators.contains(me);
        }
        if (!moderator) {
            throw new Fail(403, 834, "Moderator status is required");
        }
        p.verdict = accept ? 1 : -1;
        return new JsonObject();
    }

    JsonObject refess(String id, User me) {
        Post p = post(id);
        if (p.author == me) {
            throw new Fail(400, 831, "You cannot refess your own post");
        }
        if (!p.refessers.contains(me)) {
            p.refessers.add(me);
        }
        return new JsonObject();
    }

    JsonObject bookmark(String id, User me, boolean save) {
        Post p = post(id);
        me.saves.remove(p);
        if (save) {
            me.saves.add(0, p);
        }
        return new JsonObject();
    }

    JsonObject flag(String id, User me, JsonObject b) {
        post(id).flags.put(me, b.toString());
        return new JsonObject();
    }

    JsonObject share(String id, String network) {
        post(id).shares.add(network);
        return new JsonObject();
    }

    JsonObject refessers(String id, User me) {
        return wrap("users", users(post(id).refessers, me));
    }

    /** The newest 20 comments newest first, or the 20 older than before. */
    JsonObject comments(String id, User me, String before) {
        long cursor = before != null && before.matches("\\d{1,18}") ? Long.parseLong(before) : Long.MAX_VALUE;
        JsonArray a = new JsonArray();
        for (Comment c : post(id).comments) {
            if (c.id < cursor && a.size() < 20) {
                a.add(comment(c, me));
            }
        }
        return wrap("post", wrap("comments", a));
    }

    JsonObject createComment(String id, User me, JsonObject b) {
        Post p = post(id);
        String content = s(b, "content");
        if (b.has("author_id") && b.get("author_id").getAsInt() != me.id) {
            throw new Fail(403, 821, "Fesser id does not match the token");
        }
        if (content == null || content.trim().isEmpty()) {
            throw new Fail(400, 823, "The comment cannot be empty");
        }
        Comment c = new Comment();
        c.id = nextComment++;
        c.post = p;
        c.author = me;
        c.content = content;
        p.comments.add(0, c);
        comments.put(c.id, c);
        return wrap("comment", comment(c, me));
    }

    JsonObject heart(String id, User me, boolean heart) {
        Comment c = comment(id);
        toggle(c.hearts, me, heart);
        return new JsonObject();
    }

    JsonObject flagComment(String id, User me) {
        comment(id).flags.add(me);
        return new JsonObject();
    }

    // ---- communities ----

    JsonObject communities(String region, User me) {
        List<Community> list = new ArrayList<>();
        for (Community c : communities) {
            if (region == null || region.equalsIgnoreCase("all") || region.equalsIgnoreCase(c.region)) {
                list.add(c);
            }
        }
        return wrap("communities", communities(list, me));
    }

    JsonObject regions() {
        Set<String> codes = new TreeSet<>();
        for (Community c : communities) {
            codes.add(c.region);
        }
        JsonArray a = new JsonArray();
        for (String code : codes) {
            a.add(new JsonPrimitive(code));
        }
        return wrap("regions", a);
    }

    JsonObject communityUsers(String id, User me, String kind) {
        Community c = community(id);
        return wrap("community", wrap(kind, users(kind.equals("followers") ? c.followers : c.moderators, me)));
    }

    JsonObject isModerator(String id, User me) {
        if (!community(id).moderators.contains(me)) {
            throw new Fail(400, 834, "Moderator status is required");
        }
        return new JsonObject();
    }

    JsonObject follow(String id, User me, boolean follow) {
        Community c = community(id);
        toggle(c.followers, me, follow);
        return new JsonObject();
    }

    /** Authenticates the viewer as a member at once when the email is at one of the domains, or under it. */
    JsonObject join(String id, String email, User me) {
        Community c = community(id);
        boolean ok = false;
        for (String d : c.domains) {
            ok |= email.matches("(?i)[\\w.-]+@([\\w-]+\\.)+[A-Z]{2,}") && email.toLowerCase().matches(".*[@.]" + Pattern.quote(d.toLowerCase()));
        }
        if (!ok) {
            throw new Fail(400, 825, "This email is not one of @" + c.nickname + "'s");
        }
        c.members.add(me);
        return new JsonObject();
    }

    JsonObject communityPosts(String id, User me, Map<String, String> query) {
        List<Post> list = new ArrayList<>();
        for (Community c : communities) {
            if (String.valueOf(c.id).equals(id)) {
                for (Post p : newest()) {
                    if (p.targets.contains(c)) {
                        list.add(p);
                    }
                }
            }
        }
        return page(list, query, me);
    }

    // ---- topics ----

    JsonObject pin(String name, User me, boolean pin) {
        Topic t = topic(name, pin);
        toggle(t.pins, me, pin);
        return new JsonObject();
    }

    JsonObject topicFollowers(String name, User me) {
        return wrap("topic", wrap("followers", users(topic(name, false).pins, me)));
    }

    JsonObject topicPosts(String name, User me, Map<String, String> query) {
        List<Post> list = new ArrayList<>();
        Topic t = topics.get(name.toLowerCase());
        for (Post p : newest()) {
            if (p.topics.contains(t)) {
                list.add(p);
            }
        }
        return page(list, query, me);
    }
}
