/*
 * Stand-in for Answers (analytics), which no registry serves.
 */
package com.crashlytics.android.answers;

public class LoginEvent extends AnswersEvent<LoginEvent> {
}
