package lime.taxi.key.lib.ngui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.RadioButton;
import android.widget.RadioGroup;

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

    /** From the first-run screen to the district list; picks the second district and confirms. */
    private DistrictInfo pickSecondDistrict() {
        assertTrue(app.launch() instanceof FirstRunActivity);
        app.front().findViewById(R.id.btnOK).performClick();
        RadioGroup list = app.waitFor("the district list", () -> {
            RadioGroup g = app.front() instanceof frmDistrict ? (RadioGroup) app.front().findViewById(R.id.rgDistrict) : null;
            return g != null && g.getChildCount() > 0 ? g : null;
        });
        assertEquals(2, list.getChildCount());
        RadioButton second = (RadioButton) list.getChildAt(1);
        second.performClick();
        app.front().findViewById(R.id.btnOK).performClick();
        return (DistrictInfo) second.getTag();
    }

    @Test
    public void firstRunPicksADistrictFromTheServerAndMovesToRegistration() {
        DistrictInfo picked = pickSecondDistrict();

        app.waitFor("the registration screen", () -> app.front() instanceof frmRegister);
        assertSame(sm.REGISTER, sm.getState());
        assertEquals(picked.getIdx(), Session.getInstance().getSettings().getCurrentConfig().getDistrictInfo().getIdx());
    }

    @Test
    public void aServerThatNoLongerServesThisVersionShowsTheWrongApiScreen() {
        app.server.company().setMinAppVersion("999");
        pickSecondDistrict();

        app.waitFor("the wrong-API screen", () -> app.front() instanceof WrongApiVersionActivity);
        assertSame(sm.WRONG_API, sm.getState());
        app.front().findViewById(R.id.btnOK).performClick();
        assertSame(sm.EXIT, sm.getState());
    }
}
