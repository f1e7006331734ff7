package lime.taxi.key.lib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import lime.taxi.standin.TaxiStandInServer;
import lime.taxi.taxiclient.webAPIv2.ParamReqAuthRec;
import lime.taxi.taxiclient.webAPIv2.ParamReqOrder;
import lime.taxi.taxiclient.webAPIv2.ParamReqOrderChange;
import lime.taxi.taxiclient.webAPIv2.ParamRespCheckOrder;
import lime.taxi.taxiclient.webAPIv2.ParamRespCreateOrder;
import lime.taxi.taxiclient.webAPIv2.ParamRespOrderInfo;
import lime.taxi.taxiclient.webAPIv2.ParamRespSucces;
import lime.taxi.taxiclient.webAPIv2.SerializedAddress;
import lime.taxi.taxiclient.webAPIv2.SerializedLimeBuildingAddress;

/** The app's calls through {@link ServerConnection} to the stand-in taxi server. */
public class ServerConnectionTest {
    private static final String PHONE = "+79130001122";

    private TaxiStandInServer server;
    private ServerConnection connection;

    @Before
    public void startServer() throws Exception {
        server = new TaxiStandInServer();
        connection = new ServerConnection(server.start());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private ParamReqAuthRec auth(String pin) {
        return new ParamReqAuthRec(PHONE, pin, 1, "device-1", "Robolectric", "15", "1.0");
    }

    private ParamReqAuthRec register() {
        assertTrue(connection.call("requestPin", auth(null), ParamRespSucces.class).isSuccess());
        ParamReqAuthRec auth = auth(server.lastPin(PHONE));
        assertTrue(connection.call("registerPin", auth, ParamRespSucces.class).isSuccess());
        return auth;
    }

    /** An order of the first house of a street to another house (numbers of standin-data.json). */
    private ParamReqOrder order(ParamReqAuthRec auth, int toBuilding, BigDecimal offerCost) {
        ArrayList<SerializedAddress> route = new ArrayList<>(Arrays.asList(
                new SerializedLimeBuildingAddress(100, "подъезд 1"), new SerializedLimeBuildingAddress(toBuilding, null)));
        return new ParamReqOrder(auth, null, null, route, null, 1, null, "ref-" + toBuilding, "Android", "Robolectric",
                false, false, false, null, null, new ArrayList<>(), null, offerCost);
    }

    @Test
    public void pinCodeSentIsTheOneThatRegisters() {
        assertTrue(connection.call("requestPin", auth(null), ParamRespSucces.class).isSuccess());
        String pin = server.lastPin(PHONE);
        String wrong = pin.equals("0000") ? "1111" : "0000";
        assertFalse(connection.call("registerPin", auth(wrong), ParamRespSucces.class).isSuccess());
        assertTrue(connection.call("registerPin", auth(pin), ParamRespSucces.class).isSuccess());
    }

    @Test
    public void costEstimateGrowsWithTheRoute() {
        ParamReqAuthRec auth = register();
        ParamRespCheckOrder near = connection.call("checkOrder", order(auth, 103, null), ParamRespCheckOrder.class);
        ParamRespCheckOrder far = connection.call("checkOrder", order(auth, 123, null), ParamRespCheckOrder.class);
        assertTrue(far.getEstimCostList().get(0).getCost() > near.getEstimCostList().get(0).getCost());
    }

    @Test
    public void orderIsCreatedAndGetsACarFromTheDispatcher() {
        ParamReqAuthRec auth = register();
        double cost = connection.call("checkOrder", order(auth, 110, null), ParamRespCheckOrder.class).getEstimCostList().get(0).getCost();
        ParamRespCreateOrder created = connection.call("createOrder", order(auth, 110, BigDecimal.valueOf(cost)), ParamRespCreateOrder.class);
        assertTrue(created.getRespCheckOrder().getResponseErrorInfoList().isEmpty());

        ParamReqOrderChange ask = new ParamReqOrderChange(auth);
        ask.setRefid("ref-110");
        assertEquals(1, connection.call("orderInfo", ask, ParamRespOrderInfo.class).getState());
        server.dispatch("ref-110");
        ParamRespOrderInfo assigned = connection.call("orderInfo", ask, ParamRespOrderInfo.class);
        assertEquals(2, assigned.getState());
        assertNotNull(assigned.getAutoinfo().getAuto_number());
    }

    @Test
    public void failedCallGivesNullAndConnectionLostUntilAnAnswer() {
        connection.setConnected(false);
        assertNotNull(connection.call(ServerConnection.PING, Collections.emptyMap(), ParamRespSucces.class));
        assertFalse(connection.isConnectionLost());
        server.stop();
        assertNull(connection.call(ServerConnection.PING, Collections.emptyMap(), ParamRespSucces.class));
        assertTrue(connection.isConnectionLost());
    }
}
