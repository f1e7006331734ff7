/*
 * Checks that saved settings survive a new init of the Session singleton and that the app's state
 * machine picks its start state from them. Each test starts from Robolectric's fresh application,
 * so nothing is saved at first, as the NullConfig check shows.
 */
package lime.taxi.key.lib.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import lime.taxi.key.lib.service.Session;
import lime.taxi.key.lib.service.state.AppState2;
import lime.taxi.taxiclient.webAPIv2.DistrictInfo;
import lime.taxi.taxiclient.webAPIv2.ParamReqAuthRec;
import lime.taxi.taxiclient.webAPIv2.ParamRespConfig;

/** What the user chose and registered survives a restart, and a fresh start routes by it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Calls init again on the same singleton; the tests rely on it reading back what was saved
     * before.
     */
    private Session start() {
        Session.getInstance().init(RuntimeEnvironment.getApplication());
        return Session.getInstance();
    }

    @Test
    public void districtAndUserAreKeptAcrossARestartAndMakeTheCredentials() {
        Settings settings = start().getSettings();
        assertSame(Settings.NullConfig, settings.getCurrentConfig());
        ParamRespConfig config = new ParamRespConfig();
        DistrictInfo district = new DistrictInfo();
        district.setIdx(52);
        config.setDistrictInfo(district);
        settings.setAndSaveCurrentConfig(config);
        settings.setAndSaveUserInfo(new UserInfo("+79123456789", "1234"));

        Settings again = start().getSettings();
        // The auth record is built from the saved phone and PIN, the district's idx 52 and the
        // device id, all checked below.
        ParamReqAuthRec auth = again.getAuthRec();
        assertEquals(52, again.getCurrentConfig().getDistrictInfo().getIdx());
        assertEquals("+79123456789", auth.getPhone());
        assertEquals("1234", auth.getPin());
        assertEquals(52, auth.getDistrictIdx());
        assertEquals(again.getDeviceid(), auth.getDeviceid());
    }

    @Test
    public void restartGoesToTheFirstStepNotYetDone() {
        Session session = start();
        AppState2 sm = session.getAppState();
        // exit then restart makes the machine choose its state anew: with no config it is
        // FIRST_RUN, with a config but no user REGISTER, with both ORDER_ADDRESS.
        sm.exit();
        sm.restart();
        assertSame(sm.FIRST_RUN, sm.getState());

        ParamRespConfig config = new ParamRespConfig();
        // A DistrictInfo with nothing set is enough to move past FIRST_RUN; its idx is not looked
        // at here.
        config.setDistrictInfo(new DistrictInfo());
        session.getSettings().setAndSaveCurrentConfig(config);
        sm.exit();
        sm.restart();
        assertSame(sm.REGISTER, sm.getState());

        session.getSettings().setAndSaveUserInfo(new UserInfo("+79123456789", "1234"));
        sm.exit();
        sm.restart();
        assertSame(sm.ORDER_ADDRESS, sm.getState());
    }
}
