/*
 * Tells listeners whether handling this logout needs an API call, through isApiCallNeeded.
 */
package sg.landevik.core.util.events;

/**
 * Event signalling logout
 */
public class LogoutEvent {

    private boolean callApi;

    public LogoutEvent(boolean callApi) {
        this.callApi = callApi;
    }

    public boolean isApiCallNeeded() {
        return callApi;
    }
}
