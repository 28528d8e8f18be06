package sg.landevik.core.util.events;

/**
 * Edit shoutout event to notify that logged in user has updated the shoutout
 */
public class EditShoutoutEvent {

    /**
     * The updated shoutout text is handed to listeners, and the field is public and mutable.
     */
    public String shoutout;

    public EditShoutoutEvent(String shoutout) {
        this.shoutout = shoutout;
    }
}
