/*
 * Holds a state whose order is live on the server, and resolves its ongoing-order notification
 * text from the string resource it was given; the text is looked up on each call rather than
 * stored.
 */
package lime.taxi.key.lib.service.state;

import android.content.Context;

/**
 * A state in which an order runs on the server: the ongoing-order notification shows its text,
 * and the app does not exit after user inactivity.
 */
public class ActiveOrderState extends AppState {

    private final Context context;
    private final int notificationTextRes;

    public ActiveOrderState(String name, Context context, int notificationTextRes) {
        super(name);
        this.context = context;
        this.notificationTextRes = notificationTextRes;
    }

    public String getNotificationText() {
        return context.getString(notificationTextRes);
    }
}
