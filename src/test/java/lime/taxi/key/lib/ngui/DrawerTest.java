/*
 * Exercises the main screen's drawer items for a registered user. Each test registers through the
 * auth flow and launches the app, opens the drawer with tap(), and follows the screens the item
 * leads to, checking what is shown and what Session or app.server holds afterwards. Trips are
 * created directly through Session with order() and pushed to completion by finished(), which
 * calls the server's advance. The list, map and dialog helpers poll with app.waitFor because views
 * fill asynchronously. Tests that reach the address screen accept the agreement first, and order()
 * and dialog() are static so other test classes reuse them.
 */
package lime.taxi.key.lib.ngui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.maps.MapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.dao.ComposingOrderData;
import lime.taxi.key.lib.ngui.address.AbstractAddress;
import lime.taxi.key.lib.service.Session;
import lime.taxi.key.lib.service.state.AppState2;
import lime.taxi.taxiclient.webAPIv2.ParamReqOrder;
import lime.taxi.taxiclient.webAPIv2.ParamReqOrderChange;
import lime.taxi.taxiclient.webAPIv2.SerializedAddress;
import lime.taxi.taxiclient.webAPIv2.SerializedLimeBuildingAddress;

/** The drawer's items of a registered user, each opened from the main screen's drawer against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    static final String PHONE = "+79130001122";

    private AppRunner app;
    private final Session session = Session.getInstance();
    private final AppState2 sm = session.getAppState();

    @Before
    public void start() throws Exception {
        app = new AppRunner();
        app.registerThroughAuthFlow(PHONE);
        app.launch();
    }

    @After
    public void stop() {
        app.stop();
    }

    /** An order from building 100 to building to, at its estimated cost, sent and followed; returns its refid. */
    static String order(Session session, int to) {
        // Building 100 is always the pickup; the refid is "ref-" plus the destination, so two
        // orders to the same building in one test would share a refid.
        ArrayList<SerializedAddress> route = new ArrayList<>(Arrays.asList(
                new SerializedLimeBuildingAddress(100, null), new SerializedLimeBuildingAddress(to, null)));
        ParamReqOrder req = new ParamReqOrder(session.getSettings().getAuthRec(), null, null, route, null, 1, null, "ref-" + to,
                "Android", "Robolectric", false, false, false, null, null, new ArrayList<>(), null, null);
        // checkOrder must run first: the offered cost is the first estimate in its answer, and
        // only then is the order created.
        req.setOfferCost(BigDecimal.valueOf(session.checkOrder(req).getEstimCostList().get(0).getCost()));
        session.createOrder(req);
        // The refresh makes the app pick up the order just created, which the test then follows.
        session.refreshData();
        return req.getRefid();
    }

    /** Opens the main screen's drawer (BUILD-NOTES pitfall 5) and taps the item, which shows there. */
    private void tap(int item) {
        Activity main = app.front();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The drawer slides open over several frames: each pass idles the main looper 16 ms and
        // calls computeScroll so the slide progresses, stopping once it is open; if 60 passes are
        // not enough, the assertion after the loop fails.
        drawer.openDrawer(Gravity.START);
        for (int i = 0; i < 60 && !drawer.isDrawerOpen(Gravity.START); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        // The item must be visible in the open drawer before it is clicked.
        assertTrue(main.findViewById(item).isShown());
        main.findViewById(item).performClick();
        app.follow();
    }

    /** The alert dialog showing, or null. */
    static AlertDialog dialog() {
        // Shown dialogs can include ones already closed, so isShowing filters them; only
        // support-library AlertDialogs match, not android.app.AlertDialog.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    private static String dialogText(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Waits until an alert appears after OK and returns its message; the dialog is left open for
     * the caller to close or inspect.
     */
    private String sendPromo(String code) {
        tap(R.id.liBonusRegisterPromocode);
        frmInputPromoCode screen = (frmInputPromoCode) app.front();
        screen.edPromoCode.setText(code);
        screen.btnOK.performClick();
        app.waitFor("the promo answer", () -> dialog());
        return dialogText(dialog());
    }

    @Test
    public void promoCodeAcceptedAndUnknownRefused() {
        // The code is sent with spaces around it and in lower case and is still accepted; closing
        // the answer returns to frmRedirect, while an unknown code keeps the input screen in
        // front.
        assertEquals("Начислено 200 бонусов", sendPromo(" bonus200 "));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.follow();
        assertTrue(app.front() instanceof frmRedirect);

        assertEquals("Промокод не найден", sendPromo("NOSUCH"));
        assertTrue(app.front() instanceof frmInputPromoCode);
    }

    @Test
    public void inviteTextSharedWithTheUsersCode() {
        tap(R.id.liBonusInviteFriends);
        app.front().findViewById(R.id.btnInvite).performClick();

        // The share goes through a chooser whose EXTRA_INTENT carries the actual ACTION_SEND
        // intent with the text.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String code = session.getSettings().getCurrentConfig().getClientInfo().getRefInviterCode();
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Привет! Мой код приглашения — " + code + "."));
    }

    @Test
    public void changedUserNameSavedOnTheServer() {
        tap(R.id.liPreferences);
        frmPrefs prefs = app.fragment(frmPrefs.class);
        prefs.getView().findViewById(R.id.btnEdit).performClick();
        app.follow();
        frmUserInfo edit = (frmUserInfo) app.front();
        ((EditText) edit.findViewById(R.id.edUserName)).setText("Иван");
        edit.findViewById(R.id.btnOK).performClick();

        app.waitFor("the edit screen closed", () -> app.front() instanceof frmRedirect);
        // The new name must be both in the user's preferences on the server and in the locally
        // stored user info.
        assertEquals("Иван", session.getUserPrefs(session.getSettings().getAuthRec()).getUserProfile().getUserName());
        assertEquals("Иван", session.getSettings().getUserInfo().getUserProfile().getUserName());
    }

    /** The second district picked in the preferences (the agreement accepted): back on the main screen. */
    private void pickSecondDistrict() {
        tap(R.id.liPreferences);
        app.fragment(frmPrefs.class).getView().findViewById(R.id.liPrefDistrict).performClick();
        // Waits for frmDistrict to be in front with more than one radio button, so child 1, the
        // second district, exists.
        android.widget.RadioGroup list = app.waitFor("the district list", () -> {
            android.widget.RadioGroup g = app.front() instanceof frmDistrict ? (android.widget.RadioGroup) app.front().findViewById(R.id.rgDistrict) : null;
            return g != null && g.getChildCount() > 1 ? g : null;
        });
        list.getChildAt(1).performClick();
        app.front().findViewById(R.id.btnOK).performClick();

        // Assumes the radio buttons follow the order of session.getDistricts(), so index 1 here is
        // the district just picked.
        int second = session.getDistricts().get(1).getIdx();
        app.waitFor("the second district's config", () -> session.getSettings().getCurrentConfig().getDistrictInfo().getIdx() == second);
        // Both waits are needed: the config switch and the return to the main screen with the
        // address fragment happen separately.
        app.waitFor("the main screen", () -> app.front() instanceof frmRedirect && app.fragment(OrderAddressFragment.class) != null);
    }

    @Test
    public void districtChangedFromThePreferences() {
        app.acceptAgreement();
        pickSecondDistrict();
        assertSame(sm.ORDER_ADDRESS, sm.getState());
    }

    @Test
    public void backInAnInfoPageStepsOnePage() {
        tap(R.id.liAboutTarrifs);
        BrowserFragment page = app.fragment(BrowserFragment.class);
        WebView web = page.webView;
        String tariffs = session.getSettings().getCurrentConfig().getUrl_abouttarrifs();

        String about = session.getSettings().getCurrentConfig().getUrlAddInfoList().get(0).getUrl();
        // History is seeded as tariffs, about, then about's second page, so one Back should land
        // on about after exactly one goBack.
        for (String url : new String[]{tariffs, about, about + "?page=2"}) {
            shadowOf(web).pushEntryToHistory(url);
        }
        // one Back press as the focused WebView gets it (no view takes focus under Robolectric)
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnKeyListener");
        keys.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        keys.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        app.follow();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(about, web.getUrl());
    }

    /** An order to building to, driven by the stand-in's dispatcher until it is finished (cash: 6), and followed there. */
    private String finishedTrip(int to) {
        return finished(order(session, to));
    }

    /** The order ref driven by the stand-in's dispatcher until it is finished (cash: 6), and followed there. */
    private String finished(String ref) {
        // The loop has no body: each check advances the order one step and stops when advance
        // returns 6, or after six calls if it never does.
        for (int i = 0; i < 6 && app.server.company().advance(ref) != 6; i++) {
        }
        session.refreshData();
        app.follow();
        return ref;
    }

    /** The trip history's list once it shows two rows. */
    private RecyclerView tripRows(String what) {
        // Each poll idles the main looper 100 ms so the list can bind, and only a list with
        // exactly two children is returned.
        return app.waitFor(what, () -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            TripHistoryFragment f = app.fragment(TripHistoryFragment.class);
            RecyclerView l = f == null ? null : f.getView().findViewById(R.id.listTrip);
            return l != null && l.getChildCount() == 2 ? l : null;
        });
    }

    @Test
    public void tripHistoryListsTheTripsNewestFirstWithTheTrackOnTheMap() {
        finishedTrip(110);
        String second = finishedTrip(120);
        // Read right after the second trip finishes, while it is still the followed order, so this
        // is that trip's destination.
        String secondTo = sm.getOrderInfo().getAddressList().get(1).getAddress();

        tap(R.id.liHistory);
        RecyclerView list = tripRows("two trips");
        // Newest first: row 0 ends with the second trip's destination and row 1 does not.
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.tvAddress)).getText().toString().endsWith(secondTo));
        assertFalse(((TextView) list.getChildAt(1).findViewById(R.id.tvAddress)).getText().toString().endsWith(secondTo));

        // The point count of the track stored for the trip must match the line drawn both in the
        // list row's map and in the opened trip's map.
        int trackLength = session.getTrackData(second, null).getCoords().size();
        assertEquals(trackLength, trackOn(list.getChildAt(0).findViewById(R.id.mapView)));

        list.getChildAt(0).findViewById(R.id.llTripHistoryItem).performClick();
        OrderInfoFragment opened = app.waitFor("the trip opened", () -> app.fragment(OrderInfoFragment.class));
        assertEquals(trackLength, trackOn(opened.getView().findViewById(R.id.mapView)));
    }

    /** The number of points of the line drawn on the map, once there is one. */
    private int trackOn(MapView map) {
        List<Polyline> lines = new ArrayList<>();
        app.waitFor("the track drawn", () -> {
            // The callback may run after this poll, so each poll asks again and refills the holder
            // list; the lambda can only fill a list captured before it.
            map.getMapAsync(m -> { lines.clear(); lines.addAll(m.getPolylines()); });
            return !lines.isEmpty();
        });
        // Only the first polyline is measured.
        return lines.get(0).getPoints().size();
    }

    @Test
    public void bonusBalanceShownInTheDistrictWithoutCoupons() {
        // The bonus is requested before the drawer is used, so the balance dialog later has 200 to
        // show.
        session.sendStringRequest("BONUS200");
        app.acceptAgreement();
        assertEquals(View.GONE, app.front().findViewById(R.id.liBonusAccount).getVisibility()); // the first district has coupons
        pickSecondDistrict(); // its data turns coupons off; the address screen loads the district's config
        app.waitFor("the config without coupons", () -> !session.getSettings().getCurrentConfig().isCouponEnabled());
        tap(R.id.liBonusAccount);
        // The balance appears in the dialog's title, looked up by its appcompat id, not in its
        // message.
        TextView title = dialog().findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertTrue(title.getText().toString(), title.getText().toString().startsWith("На бонусном счёте 200"));
    }

    /** Drawer "New order", confirmed. */
    private void newOrder() {
        tap(R.id.liNewOrder);
        // Confirming the drawer's New order must always land in the address state, whether the
        // previous order was finished or only composed.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.follow();
        assertSame(sm.ORDER_ADDRESS, sm.getState());
    }

    @Test
    public void newOrderFromTheDrawerAfterAFinishedTripAndOverAComposedOne() {
        app.acceptAgreement();
        String first = finished(app.orderThroughTheScreens());
        // A finished trip leaves the app in CHECK_TRIP, which is where the first New order starts
        // from.
        assertSame(sm.CHECK_TRIP, sm.getState());
        newOrder();

        app.orderScreen();
        newOrder();
        app.waitFor("the address screen", () -> app.fragment(OrderAddressFragment.class));
        ComposingOrderData draft = sm.COMPOSINGORDER.getComposingOrderData();
        // New order over a composed order clears its destination back to NULL_ADDRESS.
        assertSame(AbstractAddress.NULL_ADDRESS, draft.getAddressList().get(1));

        String second = app.orderThroughTheScreens();
        assertFalse(first.equals(second));
        // The second order must be a distinct one, and the server must hold it with state 1.
        assertEquals(1, app.serverOrder(second).getState());
    }

    /** The labels of the favourites list's rows below the pinned home and work ones. */
    private static List<String> favourites(frmFavoriteAddress screen) {
        android.widget.ListView list = screen.getView().findViewById(R.id.favoriteAddressList);
        // The ListView is measured and laid out at a fixed 720 by 4000 so it creates its child
        // rows under Robolectric; the tall height lets every row be laid out.
        list.measure(0, 0);
        list.layout(0, 0, 720, 4000);
        List<String> rows = new ArrayList<>();
        // Starting at index 2 skips the pinned home and work rows.
        for (int i = 2; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.tvHeaderLine)).getText().toString());
        }
        return rows;
    }

    /** From the favourites list: adds Ленина, house and types label in the new favourite's label sheet; returns that sheet's view. */
    private View labelNewFavourite(String house, String label) {
        app.waitFor("the favourites", () -> app.fragment(frmFavoriteAddress.class)).getView().findViewById(R.id.btnAdd).performClick();
        app.sheetRow("Лени", "проспект Ленина").performClick();
        app.sheetRow("Ленина " + house, "Ленина, " + house).performClick();
        // The label sheet is awaited as the current sheet before its field is filled.
        View sheet = app.waitFor("the label", () -> app.sheet() instanceof AddressDescriptionFragment ? app.sheet().getView() : null);
        ((EditText) sheet.findViewById(R.id.edDescription)).setText(label);
        return sheet;
    }

    /** The favourites list once it holds a row below the pinned ones. */
    private frmFavoriteAddress listedFavourites() {
        return app.waitFor("the favourite listed", () -> {
            frmFavoriteAddress f = app.fragment(frmFavoriteAddress.class);
            return f != null && f.getView() != null && !favourites(f).isEmpty() ? f : null;
        });
    }

    @Test
    public void aFavouriteLabelSavedByEnterAndATakenOneRefused() {
        app.acceptAgreement();
        tap(R.id.liFavorites);
        // Enter in the label field saves the favourite without OK.
        AppRunner.pressEnter(labelNewFavourite("5", "Дача").findViewById(R.id.edDescription));
        assertEquals(Arrays.asList("Дача"), favourites(listedFavourites()));

        // " дача" differs from "Дача" only by a leading space and case, yet is refused as a label
        // already taken.
        View second = labelNewFavourite("6", " дача");
        second.findViewById(R.id.btnOK).performClick();
        TextView refusal = app.waitFor("the refusal", () -> (TextView) second.getRootView().findViewById(R.id.snackbar_text));
        assertEquals(app.front().getString(R.string.frmfavoriteaddressadd_notuniquedescr), refusal.getText().toString());
        // After the refusal the same label sheet stays current, so a new label can be typed and
        // saved from it.
        assertSame(second, app.sheet().getView()); // the label sheet stays open
        ((EditText) second.findViewById(R.id.edDescription)).setText("Сад");
        second.findViewById(R.id.btnOK).performClick();
        app.waitFor("both listed", () -> favourites(app.fragment(frmFavoriteAddress.class)).size() == 2);
    }

    @Test
    public void aFavouriteAddedFromTheDrawerIsListedAndCanBeDeleted() {
        app.acceptAgreement();
        tap(R.id.liFavorites);
        labelNewFavourite("5", "Дача").findViewById(R.id.btnOK).performClick();
        assertEquals(Arrays.asList("Дача"), favourites(listedFavourites()));
        assertNull(app.sheet()); // the label's sheet closed with its flow

        // used in an order, it stays a favourite
        app.front().onBackPressed();
        app.waitFor("the address screen", () -> app.fragment(OrderAddressFragment.class));
        app.orderScreen();
        tap(R.id.liFavorites);
        frmFavoriteAddress screen = listedFavourites();
        assertEquals(Arrays.asList("Дача"), favourites(screen));

        // the row's menu: remove from the favourites
        android.widget.ListView list = screen.getView().findViewById(R.id.favoriteAddressList);
        // Position 2 is the first row below the pinned ones, here "Дача".
        list.performItemClick(list.getChildAt(2), 2, 2);
        android.widget.ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(1, menu.getAdapter().getCount()); // a picked address: remove only
        assertEquals(R.id.menu_pre_favorite_delete, ((android.view.MenuItem) menu.getAdapter().getItem(0)).getItemId());
        // Removing through the menu's only entry empties the list below the pinned rows.
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        app.waitFor("the favourite gone", () -> favourites(screen).isEmpty());
    }

    @Test
    public void feedbackFromTheDrawerGoesToTheTripPicked() {
        String ref = finishedTrip(110);
        tap(R.id.liFeedback);
        RecyclerView list = tripRows("the trip under the text row");
        // Row 1 is the finished trip; row 0 is the text row above it.
        list.getChildAt(1).findViewById(R.id.llTripHistoryItem).performClick();
        app.waitFor("the feedback screen", () -> app.fragment(FeedbackFragment.class)).getView().findViewById(R.id.btnNewMessage).performClick();
        FeedbackMessageFragment message = app.waitFor("the message screen", () -> app.fragment(FeedbackMessageFragment.class));
        ((EditText) message.getView().findViewById(R.id.edtMessage)).setText("Спасибо водителю");
        message.getView().findViewById(R.id.btnSendMessage).performClick();

        // The message is looked up on the server by the trip's refid, so it must be filed under
        // the trip picked, not just sent.
        ParamReqOrderChange req = new ParamReqOrderChange(session.getSettings().getAuthRec());
        req.setRefid(ref);
        app.waitFor("the message on the server", () -> !app.server.company().feedbackData(req).getMessages().isEmpty());
    }
}
