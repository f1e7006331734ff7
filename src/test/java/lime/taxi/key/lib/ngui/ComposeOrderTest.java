package lime.taxi.key.lib.ngui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.codetroopers.betterpickers.radialtimepicker.RadialPickerLayout;
import com.codetroopers.betterpickers.radialtimepicker.RadialTimePickerDialogFragment;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.dao.ComposingOrderData;
import lime.taxi.key.lib.ngui.widgets.FeatureItemView;
import lime.taxi.key.lib.service.Session;
import lime.taxi.key.lib.service.state.AppState2;
import lime.taxi.taxiclient.webAPIv2.EstimCostInfo;
import lime.taxi.taxiclient.webAPIv2.FeatureInfo;
import lime.taxi.taxiclient.webAPIv2.ParamReqOrder;

/**
 * The order screen reached from the start through the address screen: tariff, wish, pre-order time, estimate, create; a chosen
 * near car, or its refusal when it was taken meanwhile; an unknown wish and no destination stop it.
 */
@RunWith(RobolectricTestRunner.class)
public class ComposeOrderTest {

    private static final String PHONE = "+79130002233";

    private AppRunner app;
    /**
     * Both taken when JUnit makes the test instance, before start runs.
     */
    private final Session session = Session.getInstance();
    private final AppState2 sm = session.getAppState();
    /**
     * Read only after registration has reached ORDER_ADDRESS; tests add wishes and stops to it
     * directly and read the estimate and booked time from it.
     */
    private ComposingOrderData data;
    /**
     * Null until openOrderScreen sets it; tariffCard and every lookup in main's view need it set
     * first.
     */
    private OrderMainFragment main;
    /**
     * The zone as it was before start changes it, so stop can put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    /** A user registered, on the order-address screen, the device in the company's zone (the app's formats take it at the start). */
    @Before
    public void start() throws Exception {
        // Set before the app starts, since its formatters take the zone then; the test's Calendar
        // uses the same default, so shown and expected times agree.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Barnaul"));
        app = new AppRunner();
        app.registeredOnTheAddressScreen(PHONE);
        data = sm.COMPOSINGORDER.getComposingOrderData();
    }

    @After
    public void stop() {
        // The runner stops first, so the zone comes back only after the activities are closed.
        app.stop();
        TimeZone.setDefault(zone);
    }

    /** The pickup typed and picked, then the destination picked by moving the map or "without destination": the order screen comes. */
    private void openOrderScreen(boolean withDestination) {
        if (withDestination) {
            main = app.orderScreen();
            return;
        }
        app.searchPickup();
        app.sheetRow("Ленина 5", "Ленина, 5").performClick();
        // Gives the fragment itself, not true, so the chained call can click the button once it is
        // shown.
        app.waitFor("without destination", () -> {
            OrderAddressFragment f = app.fragment(OrderAddressFragment.class);
            return f != null && f.getView().findViewById(R.id.btnWithOutTo).isShown() ? f : null;
        }).getView().findViewById(R.id.btnWithOutTo).performClick();
        main = app.waitFor("the order screen", () -> app.fragment(OrderMainFragment.class));
    }

    /** The tariff card showing this name, once the estimate is in and shown. */
    private View tariffCard(String name) {
        // Only the RecyclerView's attached children are looked at; a card not laid out gives null,
        // which waitFor takes as not yet.
        RecyclerView cards = (RecyclerView) main.getView().findViewById(R.id.rvOptions);
        for (int i = 0; i < cards.getChildCount(); i++) {
            View card = cards.getChildAt(i);
            if (name.equals(((TextView) card.findViewById(R.id.tvOptionName)).getText().toString())) {
                return card;
            }
        }
        return null;
    }

    private EstimCostInfo estimateWhenDone() {
        // Null while an update runs, so an estimate left from the previous tariff is never taken
        // as the new one.
        return app.waitFor("the estimate", () -> data.isEstimCostListUpdateInProggress() ? null : data.getEstimCostInfo());
    }

    @Test
    public void aTariffAndAWishArePickedAndAnOrderAnHourAheadIsCreated() {
        openOrderScreen(true);
        app.waitFor("the tariffs", () -> tariffCard("Комфорт")).findViewById(R.id.llContainer).performClick();
        assertEquals(2, estimateWhenDone().getOptionid());

        main.getView().findViewById(R.id.liWishes).findViewById(R.id.llContainer).performClick();
        OrderWishesSheet sheet = app.waitFor("the wishes", () -> (OrderWishesSheet) main.getActivity()
                .getSupportFragmentManager().findFragmentByTag("bottomSheetOrderWishesFragment"));
        ViewGroup wishes = app.waitFor("the wish rows", () -> sheet.getView() != null
                && ((ViewGroup) sheet.getView().findViewById(R.id.lvFeatures)).getChildCount() > 0
                ? (ViewGroup) sheet.getView().findViewById(R.id.lvFeatures) : null);
        // The first wish row's switch; its saved value at index 0 must turn true.
        FeatureItemView seat = (FeatureItemView) wishes.getChildAt(0);
        seat.findViewById(R.id.swValue).performClick();
        assertEquals(Boolean.TRUE, data.getFeatureSavedValues().get(0).getValue());

        // "at a time": the date, then the time an hour ahead
        Calendar at = Calendar.getInstance();
        // An hour ahead in the default zone: at 14:20 the pickers get today's date and 15:20,
        // after 23:00 tomorrow's date.
        at.add(Calendar.HOUR_OF_DAY, 1);
        sheet.getView().findViewById(R.id.liTime).performClick();
        // Row 1 of the time popup is the "at a time" choice that opens the date picker.
        app.pickInPopup(1);
        FragmentManager fm = main.getActivity().getSupportFragmentManager();
        CalendarDatePickerDialogFragment date = app.waitFor("the date", () ->
                (CalendarDatePickerDialogFragment) fm.findFragmentByTag("fragment_date_picker_name"));
        // Calendar.MONTH is zero-based and goes to the picker as it is.
        date.onDayOfMonthSelected(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
        date.getView().findViewById(com.codetroopers.betterpickers.R.id.done_button).performClick();
        RadialTimePickerDialogFragment time = app.waitFor("the time", () ->
                (RadialTimePickerDialogFragment) fm.findFragmentByTag("timePickerDialogFragment"));
        ((RadialPickerLayout) time.getView().findViewById(com.codetroopers.betterpickers.R.id.time_picker))
                .setTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        time.getView().findViewById(com.codetroopers.betterpickers.R.id.done_button).performClick();
        // The picker takes hours and minutes only, so the booked time may differ from at by its
        // seconds, under a minute.
        assertTrue(Math.abs(data.getEndTime().getTime() - at.getTimeInMillis()) < 60000);
        // the sheet closes; opened again, its time row shows the booked date and time in the device's zone
        app.waitFor("the wishes closed", () -> !sheet.isAdded());
        main.getView().findViewById(R.id.liWishes).findViewById(R.id.llContainer).performClick();
        String shownTime = app.waitFor("the time shown", () -> sheet.getView() == null ? null
                : ((TextView) sheet.getView().findViewById(R.id.liTime).findViewById(R.id.tvFirstLine)).getText().toString());
        // For the 7th at 09:05 the row must start with "7 " and end with " 09:05", the time
        // zero-padded.
        assertTrue(shownTime, shownTime.startsWith(at.get(Calendar.DAY_OF_MONTH) + " ")
                && shownTime.endsWith(String.format(" %02d:%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE))));

        // a comment for the driver
        sheet.getView().findViewById(R.id.liOrderComment).performClick();
        OrderCommentFragment comment = app.waitFor("the comment", () -> (OrderCommentFragment) fm.findFragmentByTag("frmOrderComment"));
        ((TextView) comment.getView().findViewById(R.id.edComment)).setText("  Подъезд со двора ");
        // The leading and trailing spaces typed here are expected trimmed in the server's order at
        // the end of the test.
        comment.getView().findViewById(R.id.btnOK).performClick();

        // the estimate shown is the one the stand-in computes for this route, tariff, wish and time
        EstimCostInfo shown = estimateWhenDone();
        double expected = 0;
        for (EstimCostInfo e : app.server.company().checkOrder(data.getParamReqOrder()).getEstimCostList()) {
            expected = e.getOptionid() == 2 ? e.getCost() : expected;
        }
        assertEquals(expected, shown.getCost(), 0.001);
        // The wording depends on whether the cost is fixed; the number goes through the screen's
        // own formatter, so the texts can match exactly.
        String text = main.getString(shown.isFixedCost() ? R.string.cost_exact : R.string.cost_estimate_without_space,
                main.formatters.formatter.formatOne(expected));
        app.waitFor("the cost shown", () -> text.equals(((TextView) tariffCard("Комфорт").findViewById(R.id.tvCost)).getText().toString()));

        main.getView().findViewById(R.id.btnCreateOrder).performClick();
        app.waitFor("the active order", () -> sm.getState() == sm.ORDER_ACTIVE);
        // Booked an hour ahead, so the order must be a pre-order.
        assertTrue(sm.getOrderInfo().getPredvar());
        assertEquals("Подъезд со двора", app.serverOrder(sm.getOrderInfo().getRefId()).getComment());
    }

    /** The near cars' list, once it shows cars (a car row's adapter id is the car's number). */
    private RecyclerView nearCars() {
        NearestAutosFragment cars = app.waitFor("the near cars", () -> app.fragment(NearestAutosFragment.class));
        RecyclerView rows = (RecyclerView) cars.getView().findViewById(R.id.lvNearestAutos);
        // More than three rows are awaited, and the car is read from row 1, so row 0 is passed
        // over.
        app.waitFor("a car", () -> rows.getChildCount() > 3);
        return rows;
    }

    /** Taps the list's first car; returns its number once its confirmation screen shows. */
    private int chooseFirstCar(RecyclerView rows) {
        // The id is read before the click, so it is still known after the screen moves on.
        int car = (int) rows.getChildItemId(rows.getChildAt(1));
        rows.getChildAt(1).performClick();
        app.waitFor("the car", () -> app.fragment(frmSearchingForAutoChooseConfirm.class));
        return car;
    }

    @Test
    public void aNearCarIsChosenAndConfirmed() {
        openOrderScreen(true);
        estimateWhenDone();
        main.getView().findViewById(R.id.btnChooseAuto).performClick();
        chooseFirstCar(nearCars());
        app.fragment(frmSearchingForAutoChooseConfirm.class).getView().findViewById(R.id.btnConfirmOrder).performClick();
        app.waitFor("the active order", () -> sm.getState() == sm.ORDER_ACTIVE);
        assertTrue(sm.getOrderInfo().isToAuto());
        app.follow();
        // The confirmed car must leave no dialog over the followed order.
        assertNull(DrawerTest.dialog()); // no refusal over the order followed
    }

    @Test
    public void aChosenCarTakenMeanwhileIsRefusedAndOkReturnsToTheCarList() {
        openOrderScreen(true);
        estimateWhenDone();
        main.getView().findViewById(R.id.btnChooseAuto).performClick();
        int car = chooseFirstCar(nearCars());

        // meanwhile the dispatcher gives that car to another order of this account
        ParamReqOrder other = data.getParamReqOrder();
        other.setRefid("ref-other");
        other.setToAutoId(car);
        assertNull(app.server.company().createOrder(other).getRespCheckOrder());
        assertEquals(2, app.server.dispatch("ref-other"));

        app.fragment(frmSearchingForAutoChooseConfirm.class).getView().findViewById(R.id.btnConfirmOrder).performClick();
        // With null as previous, any showing dialog with a message counts.
        AlertDialog refusal = (AlertDialog) app.nextMessage(null);
        assertEquals(main.getString(R.string.autoconfirm_rejectbyauto_desc),
                ((TextView) refusal.findViewById(android.R.id.message)).getText().toString());
        refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RecyclerView rows = nearCars();
        // False while any row still carries the taken car's id; true once it is gone.
        app.waitFor("the list without the car taken", () -> {
            for (int i = 0; i < rows.getChildCount(); i++) {
                if (rows.getChildItemId(rows.getChildAt(i)) == car) {
                    return false;
                }
            }
            return true;
        });
        // The refusal leaves the state at ORDER_ADDRESS; no order is followed.
        assertSame(sm.ORDER_ADDRESS, sm.getState());
    }

    @Test
    public void theStopsSheetClosesWhenTheScreenIsRecreated() {
        openOrderScreen(true);
        // A further stop is added and given the destination's address, so the route holds more
        // than two points before the stops sheet opens.
        data.addAddress();
        data.setAddressByIdent(data.getAddressByIdent(data.getNthIdent(2)).getAddress(), data.getNthIdent(3));
        main.getView().findViewById(R.id.llTo).performClick();
        app.waitFor("the stops", () -> main.getActivity().getSupportFragmentManager().findFragmentByTag("bottomSheetOrderAddressFragment"));

        // The new activity's manager: the stops sheet must not come back with the saved state.
        FragmentManager fm = ((FragmentActivity) app.recreate()).getSupportFragmentManager();
        app.waitFor("the address screen", () -> app.fragment(OrderAddressFragment.class));
        assertNull(fm.findFragmentByTag("bottomSheetOrderAddressFragment"));
    }

    @Test
    public void anOrderWithoutADestinationIsRefusedWhereTheTariffNeedsOne() {
        openOrderScreen(false);
        app.waitFor("the tariffs", () -> tariffCard("Минивэн")).findViewById(R.id.llContainer).performClick();
        assertEquals(3, estimateWhenDone().getOptionid());
        main.getView().findViewById(R.id.btnCreateOrder).performClick();
        app.follow();
        assertSame(sm.ORDER_ADDRESS, sm.getState());
        // The destination slot, ident 2, is marked as failing the check, and no order is sent.
        assertTrue(data.getAddressByIdent(data.getNthIdent(2)).isCheckFailed());
    }

    @Test
    public void aWishTheTariffDoesNotKnowStopsTheOrderUntilItIsDropped() {
        data.getFeatureSavedValues().add(new FeatureInfo(99, "Водитель-экскурсовод", "", 0, Boolean.TRUE));
        openOrderScreen(true);
        estimateWhenDone();
        // Runs the work that the estimate's arrival posted, so the create button acts on the
        // latest state.
        app.follow();
        main.getView().findViewById(R.id.btnCreateOrder).performClick();
        app.follow();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) warning.findViewById(android.R.id.message)).getText().toString().contains("Водитель-экскурсовод"));
        assertSame(sm.ORDER_ADDRESS, sm.getState());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.waitFor("the active order", () -> sm.getState() == sm.ORDER_ACTIVE);
        assertTrue(data.getFeatureSavedValues().isEmpty());
    }
}
