/*
 * Base of every app state: a name that AppState2 saves and matches again after a restart, and an
 * onEnter hook that subclasses override to reset or announce something when the state is entered.
 */
package lime.taxi.key.lib.service.state;

/**
 * One state of the app ({@link AppState2} holds one instance of each, compared by reference).
 * The name is what is saved, so a restart comes back to the same state.
 */
public class AppState {

    private final String name;

    public AppState(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Called when the app moves into this state from another one. */
    protected void onEnter() {
    }

    @Override
    public String toString() {
        return name;
    }
}
