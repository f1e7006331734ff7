/*
 * Drives the main screen of a user registered through AppRunner's auth flow before each test, with
 * a ClientAgreeLicense built from the current config's agreement version stored in the settings
 * before launch. One test feeds the loading callback and checks the coupon bar's balance text
 * against the config's bonus sum. The others open the drawer with its menu button through
 * tapInDrawer, tap an item and check where the app goes. Each test gets its own AppRunner, stopped
 * in stop, while session and sm are the process-wide Session singleton and its state machine.
 */
package lime.taxi.key.lib.ngui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.comm.ClientAgreeLicense;
import lime.taxi.key.lib.service.Session;
import lime.taxi.key.lib.service.state.AppState2;

/** The main screen of a registered user: the coupon bar the order screens show, and the drawer. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static final String PHONE = "+79130002233";

    private AppRunner app;
    private final Session session = Session.getInstance();
    private final AppState2 sm = session.getAppState();
    /**
     * The activity launch returned, cast to frmRedirect; the cast in start fails if launch brings
     * up any other screen.
     */
    private frmRedirect main;

    @Before
    public void start() throws Exception {
        app = new AppRunner();
        app.registerThroughAuthFlow(PHONE);
        session.getSettings().setClientAgreedLicense(new ClientAgreeLicense(false, session.getSettings().getCurrentConfig().getUserAgreementVer())); // the agreement step's
        main = (frmRedirect) app.launch();
    }

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void theOrderScreensShowTheCouponBarWithTheBalance() {
        // Called directly because no order screen runs here; the bar's visibility and text are
        // checked only after this call.
        main.onLoadingChanged(false); // as the order screens report it

        View frame = main.findViewById(R.id.frameBonus);
        assertEquals(View.VISIBLE, frame.getVisibility());
        TextView balance = frame.findViewById(R.id.tvCoupon);
        assertTrue(balance.isShown());
        double sum = session.getSettings().getCurrentConfig().getClientInfo().getBonusSum();
        // The expected text is built the way the bar should build it: the bonus_bar_balance format
        // filled with the bonus sum passed through the session's formatter, so both sides change
        // together if the format does.
        assertEquals(main.getString(R.string.bonus_bar_balance, session.getSettings().getFormatters().formatter.formatOne(sum)),
                balance.getText().toString());
    }

    /** Opens the drawer with its button (BUILD-NOTES pitfall 5) and taps the item. */
    private void tapInDrawer(int itemId) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        main.findViewById(R.id.llDrawerMenuIconContainer).performClick();
        // The drawer animates open, so each turn advances the main looper one 16 ms frame and lets
        // the drawer scroll. At most 60 turns (960 ms of looper time) are made, stopping once it
        // reports open; the assert after the loop fails if it never does.
        for (int i = 0; i < 60 && !drawer.isDrawerOpen(Gravity.START); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        main.findViewById(itemId).performClick();
        // The outcome is checked by the callers only after follow returns.
        app.follow();
    }

    @Test
    public void aboutTariffsFromTheDrawerOpensTheTariffsPage() {
        tapInDrawer(R.id.liAboutTarrifs);
        assertTrue(app.fragment(BrowserFragment.class) != null);
    }

    @Test
    public void exitFromTheDrawerLeavesTheApp() {
        tapInDrawer(R.id.liExit);
        // Exit must both move the state machine to EXIT and finish the activity.
        assertSame(sm.EXIT, sm.getState());
        assertTrue(main.isFinishing());
    }
}
