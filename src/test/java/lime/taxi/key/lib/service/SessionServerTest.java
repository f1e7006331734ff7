package lime.taxi.key.lib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lime.taxi.key.lib.ngui.AppRunner;
import lime.taxi.key.lib.service.state.AppState2;
import lime.taxi.key.lib.service.task.ServiceRefreshTask;
import lime.taxi.taxiclient.webAPIv2.EstimCostInfo;
import lime.taxi.taxiclient.webAPIv2.ParamReqOrder;
import lime.taxi.taxiclient.webAPIv2.ParamRespCheckOrder;
import lime.taxi.taxiclient.webAPIv2.SerializedAddress;
import lime.taxi.taxiclient.webAPIv2.SerializedLimeBuildingAddress;

/**
 * Session's server calls as the screens make them, against the stand-in server started in-process
 * (the transport itself: ServerConnectionTest).
 */
@RunWith(RobolectricTestRunner.class)
public class SessionServerTest {
    private static final String PHONE = "+79130001122";

    private AppRunner app;
    private final Session session = Session.getInstance();
    private final AppState2 sm = session.getAppState();

    @Before
    public void start() throws Exception {
        app = new AppRunner();
    }

    @After
    public void stop() {
        app.stop();
    }

    /**
     * Builds a two-stop route from building 100 to toBuilding, with the reference id "ref-" plus
     * that number, e.g. ref-110. That id is what the dispatch test later hands to
     * app.server.dispatch. checkOrder calls pass null as offerCost, and createOrder passes the
     * quoted cost.
     */
    private ParamReqOrder order(int toBuilding, BigDecimal offerCost) {
        ArrayList<SerializedAddress> route = new ArrayList<>(Arrays.asList(
                new SerializedLimeBuildingAddress(100, null), new SerializedLimeBuildingAddress(toBuilding, null)));
        return new ParamReqOrder(session.getSettings().getAuthRec(), null, null, route, null, 1, null, "ref-" + toBuilding,
                "Android", "Robolectric", false, false, false, null, null, new ArrayList<>(), null, offerCost);
    }

    @Test
    public void pinRequestedAndRegisteredStoresTheUser() throws Exception {
        app.registerThroughAuthFlow(PHONE);
        assertEquals(PHONE, session.getSettings().getUserInfo().getPhone());
        assertNotNull(session.getUserPrefs(session.getSettings().getAuthRec()).getUserProfile());
    }

    @Test
    public void costEstimateForTwoAddresses() throws Exception {
        app.registerThroughAuthFlow(PHONE);
        ParamRespCheckOrder check = session.checkOrder(order(110, null));
        EstimCostInfo estimate = check.getEstimCostList().get(0);
        assertTrue(estimate.getCost() > 0);
        assertTrue(check.getResponseErrorInfoList().isEmpty());
    }

    @Test
    public void createdOrderIsFollowedUntilTheCarIsAssigned() throws Exception {
        app.registerThroughAuthFlow(PHONE);
        // The first estimate's cost is sent back as the offer, so the order is created at the
        // price the server just quoted.
        double cost = session.checkOrder(order(110, null)).getEstimCostList().get(0).getCost();
        assertTrue(session.createOrder(order(110, BigDecimal.valueOf(cost))).getRespCheckOrder().getResponseErrorInfoList().isEmpty());
        // Refreshing after creation must move the state machine to ORDER_ACTIVE.
        session.refreshData();
        assertSame(sm.ORDER_ACTIVE, sm.getState());

        app.server.dispatch("ref-110");
        new ServiceRefreshTask().run();
        assertSame(sm.ORDER_ASSIGNED, sm.getState());
        assertNotNull(sm.getDisplayDataIfCorrectState().getAutoinfo());
    }

    @Test
    public void configOfAServerThatNoLongerServesThisVersionMovesToWrongApi() throws Exception {
        // A minimum version of "999" makes the server refuse this app. Selecting the first loaded
        // district must then lead to WRONG_API, and waitFor allows the change to arrive after
        // selectDistrict returns.
        app.server.company().setMinAppVersion("999");
        session.selectDistrict(session.loadDistricts().get(0));
        app.waitFor("WRONG_API", () -> sm.getState() == sm.WRONG_API);
    }

    @Test
    public void callToAServerThatIsDownGivesNullAndConnectionLost() {
        // With the server stopped, requestPin must give null, and Session must report the lost
        // connection that ServerConnection tracks.
        app.server.stop();
        assertNull(session.requestPin(PHONE));
        assertTrue(session.isConnectionLost());
    }
}
