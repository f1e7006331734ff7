/*
 * A named AppState that is marked BackgroundSafeState, with a nested event class that carries no
 * data.
 */
package lime.taxi.key.lib.service.state;

/** Registration by phone and PIN code (the user may leave to read the PIN). */
public class RegisteringState extends AppState implements BackgroundSafeState {

    /** Posted sticky when the registration is complete. */
    public static class StateEvent {
    }

    public RegisteringState(String name) {
        super(name);
    }
}
