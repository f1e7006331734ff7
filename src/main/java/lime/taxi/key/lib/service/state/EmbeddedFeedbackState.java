/*
 * A bare AppState subtype, built from its name alone, that adds no behaviour of its own.
 */
package lime.taxi.key.lib.service.state;

/** Trip check with rating: a feedback message sent from here keeps its screen open. */
public class EmbeddedFeedbackState extends AppState {

    public EmbeddedFeedbackState(String name) {
        super(name);
    }
}
