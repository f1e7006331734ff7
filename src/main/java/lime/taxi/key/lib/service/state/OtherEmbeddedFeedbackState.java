/*
 * Another bare AppState subtype built from its name; being its own type, instanceof checks tell it
 * apart from EmbeddedFeedbackState.
 */
package lime.taxi.key.lib.service.state;

/** Payment success with rating: as {@link EmbeddedFeedbackState}, feedback keeps its screen. */
public class OtherEmbeddedFeedbackState extends AppState {

    public OtherEmbeddedFeedbackState(String name) {
        super(name);
    }
}
