/*
 * Stand-in for the easygcm library (push registration), which no registry serves: the members
 * that the app calls, with no Google service behind them.
 */
package eu.inloop.easygcm;

import android.os.Bundle;

public interface GcmListener {
    void onMessage(String from, Bundle data);

    void sendRegistrationIdToBackend(String registrationId);
}
