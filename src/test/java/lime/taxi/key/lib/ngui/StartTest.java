/*
 * Checks the first run from a clean install through AppRunner, without registering. Picking the
 * second district must lead to frmRegister, put the state machine in REGISTER and save that
 * district in the current config. When the server's minimum app version is raised before the pick,
 * the app must show WrongApiVersionActivity in state WRONG_API instead. Pressing OK there must
 * move the state to EXIT.
 */
package lime.taxi.key.lib.ngui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.service.Session;
import lime.taxi.key.lib.service.state.AppState2;
import lime.taxi.taxiclient.webAPIv2.DistrictInfo;

/** The start from a clean install: first-run screen, district list from the server, then registration or the wrong-API notice. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private AppRunner app;
    private final AppState2 sm = Session.getInstance().getAppState();

    @Before
    public void start() throws Exception {
        app = new AppRunner();
    }

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void firstRunPicksADistrictFromTheServerAndMovesToRegistration() {
        DistrictInfo picked = app.pickSecondDistrict();

        app.waitFor("the registration screen", () -> app.front() instanceof frmRegister);
        assertSame(sm.REGISTER, sm.getState());
        // The districts are compared by idx, so the saved config must hold the district the server
        // listed second.
        assertEquals(picked.getIdx(), Session.getInstance().getSettings().getCurrentConfig().getDistrictInfo().getIdx());
    }

    @Test
    public void aServerThatNoLongerServesThisVersionShowsTheWrongApiScreen() {
        // The version must be raised before the district is picked, because the company data the
        // app loads after the pick is what brings the wrong-API screen.
        app.server.company().setMinAppVersion("999");
        app.pickSecondDistrict();

        app.waitFor("the wrong-API screen", () -> app.front() instanceof WrongApiVersionActivity);
        assertSame(sm.WRONG_API, sm.getState());
        app.front().findViewById(R.id.btnOK).performClick();
        assertSame(sm.EXIT, sm.getState());
    }
}
