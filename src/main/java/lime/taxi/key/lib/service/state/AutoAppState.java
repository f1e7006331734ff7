/*
 * Tracks whether the alternative-tariff offer was already opened during the current search.
 * onEnter clears the flag, so every entry into the state, and a restart into it, allows one more
 * opening.
 */
package lime.taxi.key.lib.service.state;

import android.content.Context;

/**
 * The order is searching for a car. An alternative tariff offered meanwhile is opened once per
 * search.
 */
public class AutoAppState extends ActiveOrderState {

    private boolean alternateOptionOpened = false;

    public AutoAppState(String name, Context context, int notificationTextRes) {
        super(name, context, notificationTextRes);
    }

    @Override
    protected void onEnter() {
        alternateOptionOpened = false;
    }

    public boolean shouldOpenAlternateOption() {
        return !alternateOptionOpened;
    }

    public void onAlternateOptionOpened() {
        alternateOptionOpened = true;
    }
}
