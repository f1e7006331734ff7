/*
 * Adds nothing to ActiveOrderState; AppState2 tells it apart from the other active steps by
 * reference.
 */
package lime.taxi.key.lib.service.state;

import android.content.Context;

/** The car is at the address and waits for the user's confirmation (the confirm sheet). */
public class ArrivedState2 extends ActiveOrderState {

    public ArrivedState2(String name, Context context, int notificationTextRes) {
        super(name, context, notificationTextRes);
    }
}
