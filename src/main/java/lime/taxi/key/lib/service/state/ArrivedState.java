/*
 * Posts a sticky Event each time the order enters the arrived step, also on a restart into it, so
 * screens that subscribe afterwards still learn the car is there.
 */
package lime.taxi.key.lib.service.state;

import android.content.Context;

/** The car waits at the pick-up address. */
public class ArrivedState extends ActiveOrderState {

    /** Posted when the car reports its arrival. */
    public static class Event {
    }

    public ArrivedState(String name, Context context, int notificationTextRes) {
        super(name, context, notificationTextRes);
    }

    @Override
    protected void onEnter() {
        de.greenrobot.event.EventBus.getDefault().postSticky(new Event());
    }
}
