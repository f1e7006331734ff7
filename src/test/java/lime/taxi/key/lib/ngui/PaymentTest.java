/*
 * Robolectric tests of the payment choices: binding a card and picking it on the order screen's
 * sheet, ordering on the client's contract, adding and deleting a card from the drawer, and how
 * coupons behave with a contract, with cash, or once spent elsewhere. Each test starts with a
 * freshly registered phone, drives the screens through AppRunner, and then checks both sides. On
 * the client side it reads the Session settings and the ComposingOrderData. On the server side it
 * asks the company object for the stored order or card binds. The order-screen helpers must run
 * after start, because they write the two addresses into data before launching.
 */
package lime.taxi.key.lib.ngui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.dao.ComposingOrderData;
import lime.taxi.key.lib.ngui.address.AbstractAddress;
import lime.taxi.key.lib.ngui.choosepayment.BottomSheetChoosePayment;
import lime.taxi.key.lib.ngui.choosepayment.frmChoosePayment;
import lime.taxi.key.lib.service.Session;
import lime.taxi.key.lib.service.state.AppState2;
import lime.taxi.taxiclient.webAPIv2.CardBindInfo;
import lime.taxi.taxiclient.webAPIv2.CouponInfo;
import lime.taxi.taxiclient.webAPIv2.ParamReqOrder;
import lime.taxi.taxiclient.webAPIv2.ParamRespRegisterCard;
import lime.taxi.taxiclient.webAPIv2.SerializedAddress;
import lime.taxi.taxiclient.webAPIv2.SerializedLimeBuildingAddress;

/**
 * Payment: a bound card chosen on the order screen; a card added (card form, 3-D Secure) and deleted from the drawer; an order
 * on the client's contract (the stand-in's data gives this phone one); no coupon with a contract.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    private static final String PHONE = "+79130003344";
    /** The contract standin-data.json gives PHONE. */
    private static final String CONTRACT = "ООО «Ромашка»";

    /**
     * Built anew in start for each test and stopped in stop, so no screen or server state carries
     * over between tests.
     */
    private AppRunner app;
    /**
     * Both are read when JUnit creates the test instance, before start registers the phone. Every
     * later check goes through these same two references.
     */
    private final Session session = Session.getInstance();
    private final AppState2 sm = session.getAppState();
    /**
     * Taken only after registration. Tests put addresses into it and read back the binding id and
     * the coupon id that the screens set.
     */
    private ComposingOrderData data;

    @Before
    public void start() throws Exception {
        app = new AppRunner();
        // Registration must come before data is read and before any screen is launched, since
        // every request below uses the resulting auth record.
        app.registerThroughAuthFlow(PHONE);
        data = sm.COMPOSINGORDER.getComposingOrderData();
    }

    @After
    public void stop() {
        app.stop();
    }

    /** The child of the group whose tag passes the test (rows of the payment lists are told by their tags). */
    private static View row(ViewGroup group, Predicate<Object> tag) {
        // Children are checked in order and the first match is returned. The result is the tagged
        // view itself, which may be an inner radio button rather than the whole row. It returns
        // null when nothing matches or the group is empty, and the delete test waits for exactly
        // that to see the card gone.
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            // A child without its own tag is searched for R.id.radioButton, which holds the tag in
            // those rows. Clicks then go to that button.
            View tagged = v.getTag() != null ? v : v.findViewById(R.id.radioButton);
            // findViewById gives null when the child has no such button, so both null checks are
            // needed before the predicate sees the tag.
            if (tagged != null && tagged.getTag() != null && tag.test(tagged.getTag())) {
                return tagged;
            }
        }
        return null;
    }

    private frmChoosePayment openFromDrawer(int itemId) {
        // The drawer item is looked up in the launched activity's own view tree by the id passed
        // in, for example R.id.liCardsInfo.
        frmRedirect main = (frmRedirect) app.launch();
        main.findViewById(itemId).performClick();
        return app.waitFor("the payment screen", () -> app.fragment(frmChoosePayment.class));
    }

    /** The order screen with two addresses (as the address screen leaves them), once the order is checked. */
    private OrderMainFragment openOrderScreen() {
        // At most 10 addresses are taken within radius 1.0 of a fixed point. The first one becomes
        // ident 1 and the last becomes ident 2, so with a single result both are the same address,
        // and with none get(0) throws.
        List<AbstractAddress> near = session.getSettings().getAddressProvider().searchNearby(53.3397, 83.7397, 1.0, 10);
        data.setAddressByIdent(near.get(0), data.getNthIdent(1));
        data.setAddressByIdent(near.get(near.size() - 1), data.getNthIdent(2));
        ((frmRedirect) app.launch()).replaceFragment(OrderMainFragment.Companion.newInstance(), "frmMain");
        OrderMainFragment main = app.waitFor("the order screen", () -> app.fragment(OrderMainFragment.class));
        // Returning null keeps the wait going until no estimate update is in progress and an
        // estimate exists. Callers then see the checked order, whose options the payment lists
        // depend on.
        app.waitFor("the order check", () -> data.isEstimCostListUpdateInProggress() ? null : data.getEstimCostInfo());
        return main;
    }

    /** The order screen's payment sheet opened. */
    private BottomSheetChoosePayment openPaymentSheet() {
        OrderMainFragment main = openOrderScreen();
        // The sheet is a dialog fragment, not part of the view tree. It is found through the
        // activity's support fragment manager under the tag given by Factory.getClassName.
        main.getView().findViewById(R.id.liPayType).performClick();
        BottomSheetChoosePayment sheet = app.waitFor("the payment sheet", () -> (BottomSheetChoosePayment) main.getActivity()
                .getSupportFragmentManager().findFragmentByTag(BottomSheetChoosePayment.Factory.getClassName()));
        return sheet;
    }

    @Test
    public void aBoundCardChosenOnTheOrderScreenGoesWithTheOrder() {
        // The card is bound before the screen opens. Registration sends the number, month, year
        // and code, and the server then confirms it with the registration's mdOrder and the last
        // code it issued.
        ParamRespRegisterCard reg = session.getCard();
        session.registerCard(reg, "4111111111111111", "12", "2030", "123");
        assertTrue(app.server.company().confirmCard(reg.getExt().get("mdOrder"), app.server.company().lastCardCode()));
        BottomSheetChoosePayment sheet = openPaymentSheet();
        // The sheet's view is null until it is created, so the lambda returns null until then.
        // Card rows are the ones tagged with a CardBindInfo.
        View card = app.waitFor("the card row", () -> sheet.getView() == null ? null
                : row(sheet.getView().findViewById(R.id.rgPaymentVariant), t -> t instanceof CardBindInfo));
        card.performClick();
        app.follow();

        // The binding id comes from the clicked view's tag and is checked in three places: the
        // stored payment variant (3 after a card is chosen), the last card used, and the order
        // request.
        String bindingId = ((CardBindInfo) card.getTag()).getBindingId();
        assertEquals(3, session.getSettings().getUserInfo().getLastPaymentVariant());
        assertEquals(bindingId, session.getSettings().getUserInfo().getLastCardUsed().getBindingId());
        assertEquals(bindingId, data.getParamReqOrder().getBindingId());
    }

    @Test
    public void aClientWithAContractOrdersOnIt() {
        BottomSheetChoosePayment sheet = openPaymentSheet();
        // The contract row is the only kind tagged with an Integer in this group; cards carry
        // CardBindInfo tags instead.
        View contract = app.waitFor("the contract row", () -> sheet.getView() == null ? null
                : row(sheet.getView().findViewById(R.id.rgPaymentVariant), t -> t instanceof Integer));
        contract.performClick();
        sheet.getView().findViewById(R.id.btnOK).performClick();
        app.follow();

        OrderMainFragment main = app.fragment(OrderMainFragment.class);
        View payment = main.getView().findViewById(R.id.liPayType);
        // Once OK is pressed, the first line of the payment row shows the contract name.
        assertEquals(CONTRACT, ((TextView) payment.findViewById(R.id.tvFirstLine)).getText().toString());
        main.getView().findViewById(R.id.btnCreateOrder).performClick();
        app.waitFor("the active order", () -> sm.getState() == sm.ORDER_ACTIVE);
        // The order that the server stored for the active order's ref id carries the same contract
        // name.
        assertEquals(CONTRACT, app.serverOrder(sm.getOrderInfo().getRefId()).getDogovorname());
    }

    @Test
    public void aCardAddedFromTheDrawerIsListedThenDeleted() throws IOException {
        frmChoosePayment screen = openFromDrawer(R.id.liCardsInfo);
        ViewGroup variants = screen.getView().findViewById(R.id.llPaymentVariant);
        // The last child of the list is taken as the add-card entry. Its dialog must be accepted
        // before the card form can be filled.
        variants.getChildAt(variants.getChildCount() - 1).performClick(); // "add a card"
        app.confirmLatestDialog();
        app.addCardOnForm("4111111111111111");

        // The payment screen is looked up again after the card form closes, and the rows are then
        // read from its view.
        frmChoosePayment back = app.waitFor("the list again", () -> app.fragment(frmChoosePayment.class));
        ViewGroup list = back.getView().findViewById(R.id.llPaymentVariant);
        View card = app.waitFor("the new card", () -> row(list, t -> t instanceof CardBindInfo));
        // The masked number keeps the first six and last four digits with two asterisks between
        // them.
        assertEquals("411111**1111", ((CardBindInfo) card.getTag()).getMaskedPan());

        card.performLongClick();
        app.confirmLatestDialog();
        app.waitFor("the card gone", () -> row(list, t -> t instanceof CardBindInfo) == null);
        // Deletion is checked on the server too: no binds remain for this auth record.
        assertEquals(0, app.server.company().cardBinds(session.getSettings().getAuthRec()).length);
    }

    @Test
    public void aCouponIsRefusedWithAContractAndTakenWithCash() {
        // The code must be accepted by the server first, or the coupon list would stay empty.
        assertTrue(session.sendStringRequest("LIME100").isSuccess());
        openOrderScreen(); // the order check offers this client's contract

        app.front().findViewById(R.id.liCoupons).performClick();
        frmChoosePayment screen = app.waitFor("the payment screen", () -> app.fragment(frmChoosePayment.class));
        ViewGroup variants = screen.getView().findViewById(R.id.llPaymentVariant);
        ViewGroup coupons = screen.getView().findViewById(R.id.llCoupons);
        // Only CouponInfo rows with a non-null idx count as real coupons. Other CouponInfo rows in
        // the list are skipped.
        View coupon = app.waitFor("the coupon", () -> row(coupons, t -> t instanceof CouponInfo && ((CouponInfo) t).getIdx() != null));
        row(variants, t -> t instanceof Integer).performClick();
        // Choosing the contract row stores payment variant 2, the value the contract case leads to
        // here.
        assertEquals(2, session.getSettings().getUserInfo().getLastPaymentVariant());

        coupon.performClick();
        // With the contract chosen, tapping the coupon leaves no coupon on the order.
        assertNull(data.getCouponId());

        variants.getChildAt(0).performClick(); // cash
        // The coupon row is looked up again after cash is chosen. The coupon is then applied, and
        // its idx becomes the order's coupon id.
        row(coupons, t -> t instanceof CouponInfo && ((CouponInfo) t).getIdx() != null).performClick();
        assertEquals(((CouponInfo) coupon.getTag()).getIdx().longValue(), (long) data.getCouponId());
        // the estimate is held, so no task redraws the rows: the tapped coupon shows its check at once
        assertTrue(row(coupons, t -> t instanceof CouponInfo && ((CouponInfo) t).getIdx() != null).findViewById(R.id.ivChevron).isShown());
    }

    @Test
    public void aCouponTappedOnTheOrderScreensSheetIsChecked() {
        assertTrue(session.sendStringRequest("LIME100").isSuccess());
        BottomSheetChoosePayment sheet = openPaymentSheet();
        ViewGroup coupons = sheet.getView().findViewById(R.id.rgCoupons);
        app.waitFor("the coupon", () -> row(coupons, t -> t instanceof CouponInfo && ((CouponInfo) t).getIdx() != null)).performClick();
        // The row is looked up again after the click and cast to CompoundButton, so that its
        // checked state can be read.
        CompoundButton coupon = (CompoundButton) row(coupons, t -> t instanceof CouponInfo && ((CouponInfo) t).getIdx() != null);
        assertEquals(((CouponInfo) coupon.getTag()).getIdx().longValue(), (long) data.getCouponId());
        assertTrue(coupon.isChecked());
    }

    @Test
    public void aCouponUsedUpElsewhereOpensTheCouponErrorAndIsDropped() {
        assertTrue(session.sendStringRequest("LIME100").isSuccess());
        BottomSheetChoosePayment sheet = openPaymentSheet();
        ViewGroup coupons = sheet.getView().findViewById(R.id.rgCoupons);
        View coupon = app.waitFor("the coupon", () -> row(coupons, t -> t instanceof CouponInfo && ((CouponInfo) t).getIdx() != null));

        // the same account spends the coupon on a trip from another phone
        List<SerializedAddress> route = new ArrayList<>(Arrays.asList(
                new SerializedLimeBuildingAddress(100, null), new SerializedLimeBuildingAddress(110, null)));
        // The order goes straight to the server's company under the same auth record, from
        // building 100 to 110. The coupon's idx is passed as the second-to-last argument.
        ParamReqOrder other = new ParamReqOrder(session.getSettings().getAuthRec(), null, null, route, null, 1, null, "ref-other",
                "Android", "Robolectric", false, false, false, null, null, new ArrayList<>(),
                ((CouponInfo) coupon.getTag()).getIdx().longValue(), null);
        // The offered cost is the first estimate that the server's check returns for this order.
        other.setOfferCost(BigDecimal.valueOf(app.server.company().checkOrder(other).getEstimCostList().get(0).getCost()));
        app.server.company().createOrder(other);
        // The server is advanced until this account's coupon list is empty, at most ten rounds.
        // After that the test goes on anyway.
        for (int i = 0; i < 10 && !app.server.company().config(session.getSettings().getAuthRec()).getCouponList().isEmpty(); i++) {
            app.server.company().advanceAll();
        }

        // The row still shows the coupon that is now spent. Tapping it must open the coupon error
        // screen and leave no coupon id.
        coupon.performClick();
        app.waitFor("the coupon error", () -> app.front() instanceof frmErrorChooseCoupon);
        assertNull(data.getCouponId());
    }
}
