/*
 * Robolectric tests that follow an active order through its screens while the server's dispatcher
 * moves it along. An order is created through Session, or through the address screens, and the
 * launcher is started. The server is then advanced with dispatch or offerAlternative. poll runs
 * one ServiceRefreshTask on its own thread, and follow lets the main thread deliver the result.
 * Checks read which presenter frmOrderProgressOnMap holds, which views are shown, and the
 * AppState2 state. Frames are paused and advance only with the clock, except in the cancel test,
 * which runs them freely.
 */
package lime.taxi.key.lib.ngui.orderprogress;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import com.mapbox.mapboxsdk.maps.Style;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.dao.Settings;
import lime.taxi.key.lib.ngui.AppRunner;
import lime.taxi.key.lib.ngui.CancelOrderFragment;
import lime.taxi.key.lib.ngui.ClientApplication;
import lime.taxi.key.lib.ngui.frmRedirect;
import lime.taxi.key.lib.service.OrderService;
import lime.taxi.key.lib.service.Session;
import lime.taxi.key.lib.service.state.AppState2;
import lime.taxi.key.lib.service.task.ServiceRefreshTask;
import lime.taxi.taxiclient.webAPIv2.ParamReqOrder;
import lime.taxi.taxiclient.webAPIv2.ParamRespRegisterCard;
import lime.taxi.taxiclient.webAPIv2.SerializedAddress;
import lime.taxi.taxiclient.webAPIv2.SerializedLimeBuildingAddress;

/**
 * Following the active order from the launcher, with the stand-in server's dispatcher moving it: search, a far car to
 * confirm, the trip with a card and a tip; the alternative tariff; the cancel; the notification; the inactivity exit.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderProgressTest {

    private static final String PHONE = "+79130001122";
    /** A pick-up address far from every free car: the car found must be confirmed. */
    private static final int FAR_BUILDING = 180;
    /**
     * The ref id is built from the building number, giving "ref-180", and dispatch and
     * offerAlternative find the order by it.
     */
    private static final String REF = "ref-" + FAR_BUILDING;

    private AppRunner app;
    private final Session session = Session.getInstance();
    private final AppState2 sm = session.getAppState();

    @Before
    public void start() throws Exception {
        // Frames run only as the clock is moved (waitFor): the search's endless wave animation would keep an idle main
        // looper busy for ever.
        ShadowChoreographer.setPaused(true);
        app = new AppRunner();
        // This matches the paused choreographer above and is set before registration, so every
        // wait in the test moves frames by the clock.
        app.framesByClock = true;
        app.registerThroughAuthFlow(PHONE);
    }

    @After
    public void stop() {
        app.stop();
    }

    /** The order as the order screen sends it (from FAR_BUILDING to building 110), followed at once. */
    private void createOrder() {
        ArrayList<SerializedAddress> route = new ArrayList<>(Arrays.asList(
                new SerializedLimeBuildingAddress(FAR_BUILDING, null), new SerializedLimeBuildingAddress(110, null)));
        // Every optional field is null or false and no coupon is passed. The ref id is REF, so the
        // dispatcher calls below act on this order.
        ParamReqOrder order = new ParamReqOrder(session.getSettings().getAuthRec(), null, null, route, null, 1, null, REF,
                "Android", "Robolectric", false, false, false, null, null, new ArrayList<>(), null, null);
        // The first estimate's cost is sent as the offer; an empty estimate list would throw here.
        order.setOfferCost(BigDecimal.valueOf(session.checkOrder(order).getEstimCostList().get(0).getCost()));
        session.createOrder(order);
        // Refreshing right after creation puts the state machine on the new order before any
        // screen is launched.
        session.refreshData();
    }

    /** An update of the order as the poll brings it, on its own thread; the screens get it when the main thread runs. */
    private void poll() {
        // The task runs off the main thread and is joined, so its update has arrived before poll
        // returns. Interruption is rethrown unchecked because the tests declare no checked
        // exceptions.
        Thread poll = new Thread(new ServiceRefreshTask()::run);
        poll.start();
        try {
            poll.join();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The next update of the order, as the poll brings it, shown. */
    private void update() {
        poll();
        app.follow();
    }

    private frmOrderProgressOnMap screen() {
        // The fragment is looked up again on every call, so a screen that was recreated is still
        // found.
        return app.waitFor("the order screen", () -> app.fragment(frmOrderProgressOnMap.class));
    }

    private <T> T presenter(Class<T> cls) {
        // This waits until the screen's progress state is an instance of cls, then returns it
        // cast. The simple class name serves as the wait's description.
        return app.waitFor(cls.getSimpleName(), () -> cls.isInstance(screen().getProgressState()) ? cls.cast(screen().getProgressState()) : null);
    }

    private View view(int id) {
        return screen().getView().findViewById(id);
    }

    private void bindCard() {
        ParamRespRegisterCard card = session.getCard();
        session.registerCard(card, "4111111111111111", "12", "2030", "123");
        assertTrue(app.server.company().confirmCard(card.getExt().get("mdOrder"), app.server.company().lastCardCode()));
    }

    @Test
    public void searchThenAFarCarConfirmedThenTheTripPaidByCardWithATip() {
        // The card is bound before the order so that it appears in the payment dialog later in the
        // trip.
        bindCard();
        createOrder();
        app.launch();
        presenter(SpeedSearchPresenter.class);
        assertTrue(view(R.id.llInfoSearchExpanded).isShown());

        poll(); // still searching: the screens get this update only after the next one
        // Each dispatch advances the order by one dispatcher step on the server, and only the
        // following update shows it.
        app.server.dispatch(REF);
        update();
        presenter(OrderProgressSheet.class);
        app.waitFor("the confirm sheet", () -> view(R.id.bottom_sheet_confirm).isShown());
        // A further update must not hide the confirm sheet, which stays until the car is
        // confirmed.
        update();
        assertTrue(view(R.id.bottom_sheet_confirm).isShown());
        TextView car = (TextView) view(R.id.bottom_sheet_confirm).findViewById(R.id.tvAutoInfo);
        assertTrue(car.getText().toString().contains(sm.getDisplayDataIfCorrectState().getAutoinfo().getAuto_model()));
        view(R.id.btnConfirmOrder).performClick();
        app.waitFor("the confirmation", () -> sm.getState() == sm.ORDER_ASSIGNED);
        update();
        presenter(OrderProgressPresenter2.class);
        assertSame(sm.ORDER_ASSIGNED, sm.getState());

        app.server.dispatch(REF);
        update();
        app.server.dispatch(REF);
        update();
        presenter(OrderProgressPresenter.class);
        // Tips stay hidden while the trip is not paid by card.
        assertFalse(view(R.id.btnTips).isShown());
        // the trip's route points take the addresses' source the arriving car's marker made, with their icons
        Style[] style = new Style[1];
        // The one-slot array lets the async map callback hand the style back to the test thread.
        screen().getMapView().getMapAsync(map -> style[0] = map.getStyle());
        app.waitFor("the pickup's icon", () -> style[0] != null && style[0].getImage("from_icon_name") != null);

        view(R.id.llPaymentChange).performClick();
        ViewGroup cards = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.llPaymentVariant);
        // This waits for more than one entry. The first child is then the bound card, since
        // choosing it turns on card payment.
        app.waitFor("the card list", () -> cards.getChildCount() > 1);
        cards.getChildAt(0).performClick();
        app.waitFor("the card on the order", () -> sm.getDisplayDataIfCorrectState().isWithcardpayment());
        update();
        assertTrue(view(R.id.btnTips).isShown());

        view(R.id.btnTips).performClick();
        android.support.v7.app.AlertDialog tips = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        RadioGroup variants = tips.findViewById(R.id.radioGroup);
        // The third choice, index 2, is expected to set the tip to "10".
        variants.getChildAt(2).performClick();
        tips.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.waitFor("the tip on the order", () -> "10".equals(sm.getDisplayDataIfCorrectState().getTip()));
    }

    /** The offer's screen, showing the offered tariff and the offer's own text. */
    private void offerShown(String searched, String offered) {
        // The offer screen's title carries the offered tariff. Its text must start with the offer
        // sentence that names the tariff searched and the tariff offered.
        app.waitFor("the offer", () -> app.front() instanceof frmAlternateOption);
        assertEquals(offered, ((TextView) app.front().findViewById(R.id.tvTitle)).getText().toString());
        TextView text = app.front().findViewById(R.id.tvAlterOptionUserInfo);
        assertTrue(text.isShown());
        assertTrue(text.getText().toString(), text.getText().toString().startsWith("Свободных машин «" + searched + "» нет. Поедете на «" + offered + "»"));
    }

    @Test
    public void theAlternativeTariffOfferedWhileSearchingIsAccepted() {
        createOrder();
        app.launch();
        presenter(SpeedSearchPresenter.class);
        // True means the server made an offer for this order. The first one moves the search from
        // Эконом to Комфорт.
        assertTrue(app.server.company().offerAlternative(REF));
        update();
        offerShown("Эконом", "Комфорт");
        app.front().findViewById(R.id.btnOK).performClick();
        app.waitFor("the order screen again", () -> app.front() instanceof frmRedirect);
        assertEquals("Комфорт", sm.getDisplayDataIfCorrectState().getEstimCostInfo().getOptionname());

        // the next offer, opened from its button, tells its own text
        assertTrue(app.server.company().offerAlternative(REF));
        update();
        app.waitFor("the offer's button", () -> view(R.id.btnSpeedSearch).isShown());
        view(R.id.btnSpeedSearch).performClick();
        app.follow();
        offerShown("Комфорт", "Минивэн");
    }

    @Test
    public void aCancelledOrderShowsItsReasonAndANewOrderBegins_theNotificationShowsMeanwhile() {
        ShadowChoreographer.setPaused(false); // the address screens wait for frames: run them as they come
        app.framesByClock = false;
        app.launch();
        app.acceptAgreement();
        String first = app.orderThroughTheScreens();
        // The order service is built from the intent the app last started, then created and
        // started, so that its foreground notification can be read.
        ServiceController<OrderService> service = Robolectric.buildService(OrderService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        // The notification uses the app's channel id and the ORDER_ACTIVE state's own notification
        // text.
        assertEquals("limetaxi_notification_channel_id52", shown.getChannelId());
        assertEquals(sm.ORDER_ACTIVE.getNotificationText(), shown.extras.getString(Notification.EXTRA_TEXT));

        presenter(SpeedSearchPresenter.class);
        ((ViewGroup) view(R.id.llSearchFabContainer)).getChildAt(0).findViewById(R.id.llContainer).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The cancel is made through the first search action's container and its dialog's positive
        // button.
        app.waitFor("the cancel", () -> sm.getState() == sm.CANCEL_ORDER);
        CancelOrderFragment cancelled = app.waitFor("the cancel screen", () -> app.fragment(CancelOrderFragment.class));
        assertEquals(sm.getOrderInfo().getCancel_reason(), ((TextView) cancelled.getView().findViewById(R.id.tvReason)).getText().toString());
        // The service stops itself once the order is cancelled.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        cancelled.getView().findViewById(R.id.btnOK).performClick();
        // OK on the cancel screen returns to address entry, where a second order is placed through
        // the screens.
        app.waitFor("a new order", () -> sm.getState() == sm.ORDER_ADDRESS && app.front() instanceof frmRedirect);

        String second = app.orderThroughTheScreens();
        assertFalse(first.equals(second));
        // The new order has a different ref id from the first, and the server holds it in state 1.
        assertEquals(1, app.serverOrder(second).getState());
    }

    @Test
    public void longInactivityExitsOnlyWhenNoOrderIsActive() {
        createOrder();
        // The exit is scheduled once. The looper is then idled one second past the inactivity
        // timeout while an order is active.
        ClientApplication.getInstance().scheduleInactivityExit();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Settings.TIMEOUT_USERINACTIVITY_EXITAPP + 1000));
        assertSame(sm.ORDER_ACTIVE, sm.getState());

        // With no active order, a second full timeout, with no new scheduling call, ends in EXIT.
        sm.setState(sm.CANCEL_ORDER);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Settings.TIMEOUT_USERINACTIVITY_EXITAPP + 1000));
        assertSame(sm.EXIT, sm.getState());
    }
}
