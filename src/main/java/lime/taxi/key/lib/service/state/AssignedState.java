/*
 * Plain active-order state; it differs only by its name and notification text.
 */
package lime.taxi.key.lib.service.state;

import android.content.Context;

/** A car is assigned and on its way. */
public class AssignedState extends ActiveOrderState {

    public AssignedState(String name, Context context, int notificationTextRes) {
        super(name, context, notificationTextRes);
    }
}
