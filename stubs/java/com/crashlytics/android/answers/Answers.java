/*
 * Stand-in for Answers (analytics), which no registry serves: events are written to the log only.
 */
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    private void log(String kind, AnswersEvent event) {
        Log.d("Answers", kind + " " + event.attributes);
    }

    public void logCustom(CustomEvent event) {
        log("custom", event);
    }

    public void logLogin(LoginEvent event) {
        log("login", event);
    }

    public void logSignUp(SignUpEvent event) {
        log("signup", event);
    }

    public void logShare(ShareEvent event) {
        log("share", event);
    }
}
