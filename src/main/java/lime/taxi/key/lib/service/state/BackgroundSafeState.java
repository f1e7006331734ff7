package lime.taxi.key.lib.service.state;

/**
 * A state in which the app may stay in the background as long as it likes: no exit after user
 * inactivity (ClientApplication.scheduleInactivityExit).
 */
public interface BackgroundSafeState {
}
