/*
 * start() repeats the start-up sequence, Session.init and then AppInitializer.init on the
 * Robolectric application, and returns the state machine. Calling it a second time in one test
 * must read back the state and order that the first run stored. The second test listens on
 * EventBus for AppState2.Event, calls exit, and checks both the posted transition and the Intent
 * that routes back to frmRedirect.
 */
package lime.taxi.key.lib.service.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import lime.taxi.key.lib.service.Session;
import lime.taxi.key.lib.utils.AppInitializer;
import lime.taxi.taxiclient.webAPIv2.ParamRespOrderInfo;

/**
 * Start of the app (what ClientApplication.onCreate runs): the state machine starts at FIRST_RUN,
 * and a process started again comes back to the saved state and the order it follows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private AppState2 start() {
        Application app = RuntimeEnvironment.getApplication();
        Session.getInstance().init(app);
        AppInitializer.init(app);
        return Session.getInstance().getAppState();
    }

    @Test
    public void cleanInstallStartsAtFirstRunAndARestartComesBackToTheSavedState() {
        AppState2 sm = start();
        assertSame(sm.FIRST_RUN, sm.getState());

        ParamRespOrderInfo order = new ParamRespOrderInfo();
        order.setRefId("r1");
        // The order is stored before the state, so the restarted machine has both ORDER_ASSIGNED
        // and the order whose refId it shows.
        sm.setOrderInfo(order);
        sm.setState(sm.ORDER_ASSIGNED);

        AppState2 again = start();
        assertSame(again.ORDER_ASSIGNED, again.getState());
        assertEquals("r1", again.getDisplayDataIfCorrectState().getRefId());
    }

    /**
     * EventBus finds the handler by the name onEvent and its parameter type, so renaming it would
     * silently stop delivery. The class is public and static so the bus can reach it.
     */
    public static class Listener {
        AppState2.Event event;

        public void onEvent(AppState2.Event e) {
            event = e;
        }
    }

    @Test
    public void aChangeOfStateIsPostedAndRoutesTheLauncherAgain() {
        AppState2 sm = start();
        Listener l = new Listener();
        EventBus.getDefault().register(l);
        try {
            sm.exit();
        } finally {
            EventBus.getDefault().unregister(l);
        }

        assertSame(sm.EXIT, l.event.newState);
        assertSame(sm.FIRST_RUN, l.event.prevState);
        Intent routed = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("lime.taxi.key.lib.ngui.frmRedirect", routed.getComponent().getClassName());
        assertTrue(routed.getBooleanExtra("flag_forced", false));
        // Both flags are masked out of the intent's flags before comparing, so other flags on the
        // intent don't fail the test.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
                routed.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }
}
