/*
 * Shared string keys: chat database node names, a staging chat address and an intent extra for a
 * target community.
 */
package sg.landevik.app;

public interface LandevikApplicationConstant {
    public String FIREBASE_COMMUNITIES_CHILD = "communities";
    String FIREBASE_CHAT = "chat";
    public String FIREBASE_MEMBERS = "members";
    public static final String FIREBASE_STAGING_URL =  "https://chat-staging.example/";
    String EXTRA_TARGET_COMMUNITY = "target_community";
}
