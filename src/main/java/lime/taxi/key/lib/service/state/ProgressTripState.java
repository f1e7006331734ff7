package lime.taxi.key.lib.service.state;

import android.content.Context;

/** The trip is under way. */
public class ProgressTripState extends ActiveOrderState {

    public ProgressTripState(String name, Context context, int notificationTextRes) {
        super(name, context, notificationTextRes);
    }
}
