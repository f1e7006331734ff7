/*
 * Exercises the order-address screen through AppRunner: the pickup is searched in a bottom sheet,
 * rows are picked by their shown text, and the result is read back from the COMPOSINGORDER state's
 * ComposingOrderData. start makes the company ask for a comment to the address, which is why every
 * pickup pick ends on an entrance or comment step. pickupInTheSecondDistrict is shared by the two
 * geocoder tests, which differ only in the district's address base type and in whether the comment
 * is sent by OK or by Enter. The class of the returned address shows which geocoder served the
 * search.
 */
package lime.taxi.key.lib.ngui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.widget.TextView;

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
import lime.taxi.key.lib.ngui.address.GeoAddress;
import lime.taxi.key.lib.ngui.address.YandexAddress;
import lime.taxi.key.lib.ngui.map.GeocoderType;
import lime.taxi.key.lib.service.Session;
import lime.taxi.key.lib.service.state.AppState2;

/**
 * The order-address screen: the pickup found by typing a street, then a house on it, with an entrance, the destination
 * by moving the map, on the app's own server; the pickup typed through the Yandex and Google geocoders (the stand-in's)
 * in the district whose config names them.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderAddressTest {

    private static final String PHONE = "+79130002233";

    private AppRunner app;
    private final Session session = Session.getInstance();
    private final AppState2 sm = session.getAppState();

    @Before
    public void start() throws Exception {
        app = new AppRunner();
        app.server.company().setNeedRequestCommentToAddress(true); // the company asks for the pickup's entrance
    }

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void thePickupIsFoundByStreetThenHouseAndGoesIntoTheOrder() {
        app.registeredOnTheAddressScreen(PHONE);
        app.searchPickup();
        // Each pick clicks the row sheetRow finds: the street row leads to the house rows, and the
        // house row to the entrance rows.
        app.sheetRow("Лени", "проспект Ленина").performClick();
        app.sheetRow("Ленина 5", "Ленина, 5").performClick();
        app.sheetRow(null, "подъезд 4").performClick(); // the house's entrances, from the server

        ComposingOrderData order = sm.COMPOSINGORDER.getComposingOrderData();
        // The lambda gives null until the order's pickup is a BuildingAddress, so the wait goes on
        // while any other address is set.
        BuildingAddress from = app.waitFor("the pickup in the order", () ->
                order.getAddressFrom() instanceof BuildingAddress ? (BuildingAddress) order.getAddressFrom() : null);
        assertEquals("5", from.getInfo().getHouseNumber());
        assertEquals("подъезд 4", from.getComment());

        // the pick is kept in the history too
        assertTrue(lime.taxi.key.lib.ngui.address.source.AddressHistoryManager.getInstance().loadHistory().get(0).getAddress() instanceof BuildingAddress);

        // a street and a house typed together over the set pickup offer the house
        app.waitFor("the address screen", () -> app.fragment(OrderAddressFragment.class));
        // A second search over the pickup already set; the house row is only looked up, not
        // clicked, so closing the sheet must leave the first pick in place, which the last assert
        // checks.
        app.searchPickup();
        app.sheetRow("Лесная 5", "Лесная, 5");
        app.sheet().getDialog().onBackPressed(); // the user closes the sheet
        app.follow();

        // the destination by moving the map: from the sheet to the map, a drag, then OK
        app.pickDestinationOnTheMap();
        // Index 1 holds the destination; the wait goes on while the list has only the pickup or
        // while that slot still holds NULL_ADDRESS, compared by identity.
        app.waitFor("both addresses in the order", () -> order.getAddressList().size() > 1 && order.getAddressList().get(1) != AbstractAddress.NULL_ADDRESS);
        // The entrance chosen at the start must survive the second search and the map pick.
        assertEquals("подъезд 4", ((BuildingAddress) order.getAddressList().get(0)).getComment());
    }

    /**
     * Registered in the second district, whose config names the address base (a geocoder), its sheet types "Школьная 5",
     * picks the house, then "other" and writes the entrance in the comment sheet, sent by OK or by Enter pressed and
     * released; gives the pickup the order then holds.
     */
    private AbstractAddress pickupInTheSecondDistrict(boolean byEnter) {
        // Passing 1 registers in the district the Javadoc calls the second one.
        app.registeredOnTheAddressScreen(PHONE, 1);
        app.searchPickup();
        app.sheetRow("Школьная 5", "Школьная, 5").performClick();
        // The row's text is the app's own frmaddressdetail_other string, read from the front
        // activity so it matches what the sheet shows.
        app.sheetRow(null, app.front().getString(R.string.frmaddressdetail_other)).performClick();
        // Found by its fragment tag in the front activity's manager; the cast fails if the front
        // screen is not a FragmentActivity.
        DialogFragment comment = app.waitFor("the comment sheet", () -> (DialogFragment)
                ((FragmentActivity) app.front()).getSupportFragmentManager().findFragmentByTag("frmAddressCommentLime"));
        TextView field = comment.getView().findViewById(R.id.edComment);
        field.setText("подъезд 2");
        if (byEnter) {
            AppRunner.pressEnter(field);
        } else {
            comment.getView().findViewById(R.id.btnOK).performClick();
        }
        ComposingOrderData order = sm.COMPOSINGORDER.getComposingOrderData();
        // hasContent is used instead of a type check because the address class depends on the
        // geocoder.
        AbstractAddress from = app.waitFor("the pickup in the order", () -> order.getAddressFrom().hasContent() ? order.getAddressFrom() : null);
        // The summary is also the failure message, so a failed check shows what was built.
        assertTrue(from.toAddressItem().buildSummary(), from.toAddressItem().buildSummary().contains("Школьная, 5, подъезд 2"));
        return from;
    }

    @Test
    public void aTypedSearchGoesThroughTheYandexGeocoder() {
        assertTrue(pickupInTheSecondDistrict(false) instanceof YandexAddress); // the stand-in's data names Yandex there
    }

    @Test
    public void aTypedSearchGoesThroughTheGoogleGeocoder() {
        // Set before the helper registers, so the config fetched during registration already
        // carries it; this test sends the comment with Enter.
        app.server.company().setAddressBaseType(2, GeocoderType.GOOGLE); // the company's setting of the district
        assertTrue(pickupInTheSecondDistrict(true) instanceof GeoAddress);
    }

    @Test
    public void aSearchWithNoMatchShowsNoRows() {
        app.registeredOnTheAddressScreen(PHONE);
        app.searchPickup();
        app.sheetRow("Лени", "проспект Ленина");
        ((SearchView) app.sheet().getView().findViewById(R.id.edtSearchFrom)).setQuery("Нетакойулицы", false);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        // Returns the list only once its adapter counts zero rows, so the wait holds while earlier
        // rows remain.
        RecyclerView list = app.waitFor("the empty list", () -> {
            RecyclerView l = app.sheet().getView().findViewById(R.id.rvAddresses);
            return l.getAdapter().getItemCount() == 0 ? l : null;
        });
        assertEquals(0, list.getAdapter().getItemCount());
        app.sheet().getDialog().onBackPressed(); // the user closes the sheet
        app.follow();
    }
}
