/*
 * Checks the screens shown after a trip ends. Each test registers PHONE through the auth flow, and
 * finishTrip then orders a trip straight through Session with refid REF. It advances the server's
 * orders until the state machine reaches CHECK_TRIP (cash) or AUTO_PAYMENT (card), and only then
 * does app.launch() open the screens. The cost estimated for the order is the reference for every
 * cost label: it is formatted with the app's own formatter. Server-side results are read back by
 * REF through serverOrder and feedbackData.
 */
package lime.taxi.key.lib.ngui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.ngui.widgets.ChipWidget;
import lime.taxi.key.lib.service.Session;
import lime.taxi.key.lib.service.state.AppState2;
import lime.taxi.taxiclient.webAPIv2.FeedbackMessage;
import lime.taxi.taxiclient.webAPIv2.ParamReqOrder;
import lime.taxi.taxiclient.webAPIv2.ParamReqOrderChange;
import lime.taxi.taxiclient.webAPIv2.ParamRespOrderInfo;
import lime.taxi.taxiclient.webAPIv2.ParamRespRegisterCard;
import lime.taxi.taxiclient.webAPIv2.SerializedAddress;
import lime.taxi.taxiclient.webAPIv2.SerializedLimeBuildingAddress;

/**
 * The end of a trip: the stand-in finishes an order made through Session, then the launcher shows
 * the check (cost, rating, feedback) or, for a card trip, the wait for the charge and the success,
 * or the request to pay when the bank refuses the automatic charge.
 */
@RunWith(RobolectricTestRunner.class)
public class TripEndTest {
    private static final String PHONE = "+79130001122";
    /**
     * The refid sent with every order made here; serverOrder and the feedback request find the
     * same order on the server by it.
     */
    private static final String REF = "ref-trip-end";

    private AppRunner app;
    private final Session session = Session.getInstance();
    private final AppState2 sm = session.getAppState();

    @Before
    public void start() throws Exception {
        app = new AppRunner();
        app.registerThroughAuthFlow(PHONE);
    }

    @After
    public void stop() {
        app.stop();
    }

    /** Orders a trip (paid by the card bindingId, or cash when null) and lets the stand-in drive it to its end; gives the cost estimated. */
    private double finishTrip(String bindingId) {
        // Two building addresses, 100 to 110; the list is a mutable ArrayList copy passed to the
        // order.
        List<SerializedAddress> route = new ArrayList<>(Arrays.asList(
                new SerializedLimeBuildingAddress(100, null), new SerializedLimeBuildingAddress(110, null)));
        ParamReqOrder order = new ParamReqOrder(session.getSettings().getAuthRec(), null, null, route, null, 1, null, REF,
                "Android", "Robolectric", false, bindingId != null, false, bindingId, null, new ArrayList<>(), null, null);
        // The first estimate's cost is taken as the offer, so checkOrder must return at least one
        // estimate; the same number is returned for the cost assertions.
        double cost = session.checkOrder(order).getEstimCostList().get(0).getCost();
        order.setOfferCost(BigDecimal.valueOf(cost));
        session.createOrder(order);
        session.refresh();
        // The end states are checked before each advance, and at most 10 advances are made; if
        // neither state is reached, the cost is still returned and the later waitFor is what
        // fails.
        for (int i = 0; i < 10 && (sm.getState() != sm.CHECK_TRIP && sm.getState() != sm.AUTO_PAYMENT); i++) {
            app.server.company().advanceAll();
            session.refresh();
        }
        return cost;
    }

    private List<FeedbackMessage> serverMessages() {
        // A change request carrying only the auth record and REF, enough for the server to return
        // the messages left for that order.
        ParamReqOrderChange req = new ParamReqOrderChange(session.getSettings().getAuthRec());
        req.setRefid(REF);
        return app.server.company().feedbackData(req).getMessages();
    }

    private boolean serverHasFeedback() {
        return app.serverOrder(REF).isHasFeedback();
    }

    @Test
    public void checkShowsTheCostAndTheRatingReachesTheServer() {
        double cost = finishTrip(null);
        app.launch();
        frmCheckTrip check = app.waitFor("the check screen", () -> app.fragment(frmCheckTrip.class));
        // The expected text is the estimate run through the app's formatter, so the assertion
        // holds for any format the app uses for money.
        assertEquals(session.getSettings().getFormatters().formatter.formatOne(cost), check.tvCostVal.getText().toString());

        check.rbVoditel.setRating(5);
        // With a rating set, OK both sends the rating and starts a new order; the server flag is
        // then awaited separately because it may arrive after the state change.
        check.btnOK.performClick();
        app.waitFor("a new order", () -> sm.getState() == sm.ORDER_ADDRESS);
        app.waitFor("the rating on the server", this::serverHasFeedback);
    }

    @Test
    public void feedbackMessageFromTheCheckReachesTheServerAndAnEmptyOneIsRefused() {
        finishTrip(null);
        app.launch();
        frmCheckTrip check = app.waitFor("the check screen", () -> app.fragment(frmCheckTrip.class));
        check.rbVoditel.setRating(2);
        // The last chip in chipGroup is the one whose click opens FeedbackFragment, as the next
        // wait shows.
        ChipWidget action = (ChipWidget) check.chipGroup.getChildAt(check.chipGroup.getChildCount() - 1);
        action.findViewById(R.id.chip).performClick();

        FeedbackFragment feedback = app.waitFor("the feedback screen", () -> app.fragment(FeedbackFragment.class));
        View themes = feedback.getView().findViewById(R.id.lvFeedbackThemes);
        // The themes list must be visible before the new-message button is used.
        app.waitFor("the feedback themes", () -> themes.getVisibility() == View.VISIBLE);
        feedback.getView().findViewById(R.id.btnNewMessage).performClick();

        FeedbackMessageFragment message = app.waitFor("the message screen", () -> app.fragment(FeedbackMessageFragment.class));
        EditText text = message.getView().findViewById(R.id.edtMessage);
        // A message of spaces only must be refused: after the click's work has run, the server
        // still lists no messages for REF.
        text.setText("   ");
        message.getView().findViewById(R.id.btnSendMessage).performClick();
        app.follow();
        assertTrue(serverMessages().isEmpty());

        text.setText("Забыл зонт на заднем сиденье");
        message.getView().findViewById(R.id.btnSendMessage).performClick();
        // The real text is awaited first, then read back as the first message, so only one message
        // reached the server.
        app.waitFor("the message on the server", () -> !serverMessages().isEmpty());
        assertEquals("Забыл зонт на заднем сиденье", serverMessages().get(0).getMessage());
        // Sending feedback leaves the check itself open.
        assertSame(sm.CHECK_TRIP, sm.getState());
    }

    /** A trip on a card the bank refuses (ending in 0002): from the wait for the charge to the request to pay, with the cost. */
    private frmCheckTripAskPayment askedToPay() {
        ParamRespRegisterCard card = session.getCard();
        // The card is confirmed with the last code the server issued and its mdOrder, and the
        // binding it creates is the one the trip is paid with.
        session.registerCard(card, "4000000000000002", "12", "2030", "123");
        assertTrue(app.server.company().confirmCard(card.getExt().get("mdOrder"), app.server.company().lastCardCode()));
        double cost = finishTrip(session.getPendingCardBinds().get(0).getBindingId());
        app.launch();
        app.waitFor("the wait for the charge", () -> app.fragment(AutoPaymentWaitFragment.class));
        // One more server advance and refresh moves the order from waiting for the charge to the
        // request to pay.
        app.server.company().advanceAll();
        session.refresh();
        frmCheckTripAskPayment ask = app.waitFor("the request to pay", () -> app.fragment(frmCheckTripAskPayment.class));
        assertEquals(session.getSettings().getFormatters().formatter.formatOne(cost), ask.tvCostVal.getText().toString());
        return ask;
    }

    @Test
    public void aTripAskingForPaymentIsPaidByACardAddedThere() throws IOException {
        frmCheckTripAskPayment ask = askedToPay();
        ask.btnPay.performClick(); // the order's card: refused again
        // The confirmation is captured before it is accepted so that nextMessage returns the
        // dialog that follows it, the bank's refusal.
        Dialog confirm = ShadowDialog.getLatestDialog();
        app.confirmLatestDialog();
        Dialog refused = app.nextMessage(confirm);
        assertEquals(app.front().getString(R.string.frmchecktripaskpayment_rejectbybank_msg),
                ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        refused.dismiss();
        // After the refusal the app stays on the request to pay.
        assertSame(sm.CHECK_TRIP_ASK_PAYMENT, sm.getState());

        ask.liPayType.performClick();
        app.pickInPopup(1); // "add a card"
        app.confirmLatestDialog();
        app.addCardOnForm("4111111111111111");
        // The request-to-pay fragment is looked up again after the card form and used from then
        // on.
        ask = app.waitFor("the request to pay again", () -> app.fragment(frmCheckTripAskPayment.class));
        ask.liPayType.performClick();
        app.pickInPopup(1); // the new card
        ask.btnPay.performClick();
        app.confirmLatestDialog();

        app.waitFor("the payment success", () -> app.fragment(frmCheckTripPaymentSuccess.class));
        // Binding index 1 is the card added on the form, since index 0 is the refused one; the
        // order must now carry it.
        assertEquals(session.getPendingCardBinds().get(1).getBindingId(), sm.getOrderInfo().getBindingid());
    }

    @Test
    public void aTripAskingForPaymentIsPaidInCash() {
        askedToPay().btnPayCash.performClick();
        app.confirmLatestDialog();
        app.waitFor("the check", () -> app.fragment(frmCheckTrip.class));
        ParamRespOrderInfo paid = app.serverOrder(REF);
        assertEquals(6, paid.getState()); // finished, paid in cash
        // The order finished in cash must no longer be marked as a card payment.
        assertFalse(paid.isWithcardpayment());
    }

    @Test
    public void cardTripWaitsForTheChargeThenShowsThePaymentSuccess() {
        ParamRespRegisterCard card = session.getCard();
        session.registerCard(card, "4111111111111111", "12", "2030", "123");
        assertTrue(app.server.company().confirmCard(card.getExt().get("mdOrder"), app.server.company().lastCardCode()));
        double cost = finishTrip(session.getPendingCardBinds().get(0).getBindingId());
        // A card trip ends in AUTO_PAYMENT before any screen is open, so the launcher must start
        // on the wait for the charge.
        assertSame(sm.AUTO_PAYMENT, sm.getState());
        app.launch();
        AutoPaymentWaitFragment wait = app.waitFor("the wait for the charge", () -> app.fragment(AutoPaymentWaitFragment.class));
        assertEquals(session.getSettings().getFormatters().formatter.formatOne(cost),
                ((TextView) wait.getView().findViewById(R.id.tvCostVal)).getText().toString());

        // Here the charge succeeds: one advance and refresh lead to the payment success screen.
        app.server.company().advanceAll();
        session.refresh();
        frmCheckTripPaymentSuccess paid = app.waitFor("the payment success", () -> app.fragment(frmCheckTripPaymentSuccess.class));
        // The expected status is the app's success string formatted with the order's idx.
        assertEquals(app.front().getString(R.string.frmchecktrippaymentsuccess_payedsuccess, sm.getOrderInfo().getIdx()),
                paid.tvPayStatus.getText().toString());
    }
}
