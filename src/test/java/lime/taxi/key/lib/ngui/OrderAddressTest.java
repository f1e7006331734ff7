package lime.taxi.key.lib.ngui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.dao.ComposingOrderData;

import lime.taxi.key.lib.ngui.address.AbstractAddress;
import lime.taxi.key.lib.ngui.address.BuildingAddress;
import lime.taxi.key.lib.service.Session;
import lime.taxi.key.lib.service.state.AppState2;

/** The order-address screen: the pickup found by typing a street, then a house on it, the destination by moving the map, on the app's own server. */
@RunWith(RobolectricTestRunner.class)
public class OrderAddressTest {

    private static final String PHONE = "+79130002233";

    private AppRunner app;
    private final Session session = Session.getInstance();
    private final AppState2 sm = session.getAppState();

    @Before
    public void registeredUserOnTheAddressScreen() throws Exception {
        app = new AppRunner();
        app.registeredOnTheAddressScreen(PHONE);
    }

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void thePickupIsFoundByStreetThenHouseAndGoesIntoTheOrder() {
        app.searchPickup();
        app.sheetRow("Лени", "проспект Ленина").performClick();
        app.sheetRow("Ленина 5", "Ленина, 5").performClick();

        ComposingOrderData order = sm.COMPOSINGORDER.getComposingOrderData();
        BuildingAddress from = app.waitFor("the pickup in the order", () ->
                order.getAddressFrom() instanceof BuildingAddress ? (BuildingAddress) order.getAddressFrom() : null);
        assertEquals("5", from.getInfo().getHouseNumber());

        // the pick is kept in the history too
        assertTrue(lime.taxi.key.lib.ngui.address.source.AddressHistoryManager.getInstance().loadHistory().get(0).getAddress() instanceof BuildingAddress);

        // the destination by moving the map: from the sheet to the map, a drag, then OK
        app.pickDestinationOnTheMap();
        app.waitFor("both addresses in the order", () -> order.getAddressList().size() > 1 && order.getAddressList().get(1) != AbstractAddress.NULL_ADDRESS);
    }

    @Test
    public void aSearchWithNoMatchShowsNoRows() {
        app.searchPickup();
        app.sheetRow("Лени", "проспект Ленина");
        ((SearchView) app.sheet().getView().findViewById(R.id.edtSearchFrom)).setQuery("Нетакойулицы", false);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        RecyclerView list = app.waitFor("the empty list", () -> {
            RecyclerView l = app.sheet().getView().findViewById(R.id.rvAddresses);
            return l.getAdapter().getItemCount() == 0 ? l : null;
        });
        assertEquals(0, list.getAdapter().getItemCount());
        app.sheet().getDialog().onBackPressed(); // the user closes the sheet
        app.follow();
    }
}
