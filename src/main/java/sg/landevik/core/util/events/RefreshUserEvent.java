package sg.landevik.core.util.events;

/**
 * Event for refreshing user data.
 */
public class RefreshUserEvent {
}
