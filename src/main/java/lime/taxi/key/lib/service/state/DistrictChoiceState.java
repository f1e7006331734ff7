/*
 * Plain first-run state; marked BackgroundSafeState so inactivity does not end the app.
 */
package lime.taxi.key.lib.service.state;

/** First run: the user picks the city district. */
public class DistrictChoiceState extends AppState implements BackgroundSafeState {

    public DistrictChoiceState(String name) {
        super(name);
    }
}
