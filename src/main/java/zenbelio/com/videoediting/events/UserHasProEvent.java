package zenbelio.com.videoediting.events;

/**
 * Signals that the user has the Pro version, so the UI can be adjusted.
 */
public class UserHasProEvent {
}
