package lime.taxi.key.lib.ngui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.ngui.widgets.OrderOptionsWidget;
import lime.taxi.key.lib.service.Session;
import lime.taxi.key.lib.service.state.AppState2;
import lime.taxi.key.lib.service.task.AuthFlow;
import lime.taxi.standin.TaxiStandInServer;
import lime.taxi.taxiclient.webAPIv2.DistrictInfo;
import lime.taxi.taxiclient.webAPIv2.ParamReqOrderChange;
import lime.taxi.taxiclient.webAPIv2.ParamRespOrderInfo;
import lime.taxi.taxiclient.webAPIv2.ReadUserProfile;

/**
 * Runs the app as the system would under Robolectric, with the stand-in server: the launcher
 * frmRedirect first, then every activity the app starts (CLEAR_TOP closes those above an existing
 * one, which gets the intent as onNewIntent); an activity that finishes itself is closed. Background
 * work is waited for in a bounded loop.
 */
public class AppRunner {

    public final TaxiStandInServer server = new TaxiStandInServer();
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    public AppRunner() throws IOException, ReflectiveOperationException {
        // the chosen tariff is kept for the life of the process (OrderOptionsWidget's companion): a fresh start here
        java.lang.reflect.Field selected = OrderOptionsWidget.class.getDeclaredField("selectedOptionId");
        selected.setAccessible(true);
        selected.setInt(null, 0);
        // the event bus outlives a test: a delivery to the main thread that the last test's end dropped with the main
        // looper's queue leaves its poster marked busy, and events posted from other threads would never arrive
        org.robolectric.util.ReflectionHelpers.setField(org.robolectric.util.ReflectionHelpers.getField(
                de.greenrobot.event.EventBus.getDefault(), "mainThreadPoster"), "handlerActive", false);
        // so is the address history's database, opened in the first test's files: a fresh one here
        org.robolectric.util.ReflectionHelpers.setStaticField(lime.taxi.key.lib.dao.dbhelpers.RoomAddressDatabase.class, "instance", null);
        String url = server.start();
        Session.getInstance().getSettings().setServerUrl(url);
        Session.getInstance().getSettings().setGeocoderUrl(url); // the stand-in answers the geocoders' paths too
    }

    /**
     * Runs what is due (ButterKnife re-enables clicks in a posted runnable, through a static flag), closes the
     * activities and drops the sticky events (the event bus outlives a test), then stops the server.
     */
    public void stop() {
        shadowOf(getMainLooper()).idle();
        while (!stack.isEmpty()) {
            close(stack.remove(stack.size() - 1));
        }
        de.greenrobot.event.EventBus.getDefault().removeAllStickyEvents();
        server.stop();
    }

    /** Starts the launcher as the home screen does and opens what it starts. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        stack.add(Robolectric.buildActivity(frmRedirect.class, intent).setup());
        follow();
        return front();
    }

    /** The front activity destroyed and made again from its saved state, as on a rotation. */
    public Activity recreate() {
        stack.get(stack.size() - 1).recreate();
        follow();
        return front();
    }

    /** Runs what is due on the main thread and opens the activities started meanwhile. */
    public void follow() {
        shadowOf(getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            open(next);
            shadowOf(getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        if (intent.getComponent() == null) {
            return; // the system's screens (permission request, dialer) are not run here
        }
        String name = intent.getComponent().getClassName();
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().getClass().getName().equals(name)) {
                    while (stack.size() > i + 1) {
                        close(stack.remove(stack.size() - 1));
                    }
                    stack.get(i).pause().newIntent(intent).resume(); // as the system does
                    return;
                }
            }
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
            stack.add(Robolectric.buildActivity(cls, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void close(ActivityController<? extends Activity> c) {
        c.pause().stop().destroy();
    }

    /** The activity in front; those that finished themselves are closed first. */
    public Activity front() {
        while (stack.size() > 1 && stack.get(stack.size() - 1).get().isFinishing()) {
            close(stack.remove(stack.size() - 1));
        }
        return stack.get(stack.size() - 1).get();
    }

    /** Set where the test pauses the choreographer (an endless animation): each turn of waitFor then moves the clock by a frame. */
    public boolean framesByClock;

    /** Waits (at most 30 s: a loaded machine is slow) until the condition gives a value other than null or false. */
    public <T> T waitFor(String what, Supplier<T> condition) {
        return waitFor(what, condition, () -> {
            follow();
            if (framesByClock) {
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(17));
            }
        });
    }

    /** As waitFor, with turn run before each look (follow, or only the main thread's due work). */
    private <T> T waitFor(String what, Supplier<T> condition, Runnable turn) {
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; ) {
            turn.run();
            T value = condition.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what + (stack.isEmpty() ? "" : "; in front: " + front().getClass().getSimpleName()));
        return null;
    }

    /** The front activity's fragment in R.id.fragment_content, when it is of the given class. */
    public <F> F fragment(Class<F> cls) {
        Activity a = front();
        if (!(a instanceof android.support.v4.app.FragmentActivity)) {
            return null;
        }
        Object f = ((android.support.v4.app.FragmentActivity) a).getSupportFragmentManager()
                .findFragmentById(lime.taxi.key.id52.R.id.fragment_content);
        return cls.isInstance(f) ? cls.cast(f) : null;
    }

    /** From the first-run screen to the district list; picks the second district and confirms. */
    public DistrictInfo pickSecondDistrict() {
        assertTrue(launch() instanceof FirstRunActivity);
        front().findViewById(R.id.btnOK).performClick();
        RadioGroup list = waitFor("the district list", () -> {
            RadioGroup g = front() instanceof frmDistrict ? (RadioGroup) front().findViewById(R.id.rgDistrict) : null;
            return g != null && g.getChildCount() > 0 ? g : null;
        });
        assertEquals(2, list.getChildCount());
        RadioButton second = (RadioButton) list.getChildAt(1);
        second.performClick();
        front().findViewById(R.id.btnOK).performClick();
        return (DistrictInfo) second.getTag();
    }

    /**
     * A user registered in the first district through the registration steps, with no screen open (the state ends at
     * ORDER_ADDRESS); the relaunches the steps sent are not opened, so the next launch() is the app's next start.
     */
    public void registerThroughAuthFlow(String phone) {
        Session session = Session.getInstance();
        AppState2 sm = session.getAppState();
        Runnable idle = () -> shadowOf(getMainLooper()).idle();
        session.selectDistrict(session.loadDistricts().get(0));
        waitFor("the registration step", () -> sm.getState() == sm.REGISTER, idle);
        AuthFlow flow = session.getAuthFlow();
        flow.startRegistration();
        flow.sendPhone(phone);
        waitFor("the PIN step", () -> flow.getStep() == 4, idle);
        flow.sendPinCode(server.lastPin(phone));
        waitFor("the user name step", () -> flow.getStep() == 7, idle);
        flow.confirmUserInfo();
        waitFor("a new order", () -> sm.getState() == sm.ORDER_ADDRESS, idle);
        synchronized (sm) { // the registration's last setState has sent its relaunch: not the next start
            shadowOf(app).clearNextStartedActivities();
        }
    }

    /** A user registered in the first district, the app launched on the order-address screen, the agreement accepted. */
    public void registeredOnTheAddressScreen(String phone) {
        registeredOnTheAddressScreen(phone, 0);
    }

    /** As registeredOnTheAddressScreen(phone), in the district at this position of the server's list. */
    public void registeredOnTheAddressScreen(String phone, int district) {
        Session session = Session.getInstance();
        AppState2 sm = session.getAppState();
        session.selectDistrict(session.loadDistricts().get(district));
        waitFor("the registration step", () -> sm.getState() == sm.REGISTER);
        launch();
        waitFor("the registration screen", () -> front() instanceof frmRegister); // opened before the state moves on
        session.requestPin(phone);
        String pin = server.lastPin(phone);
        session.registerPin(phone, pin);
        session.completeRegistration(phone, pin);
        session.getSettings().getUserInfo().setUserProfile(new ReadUserProfile()); // what the registration's name step gives
        waitFor("a new order", () -> sm.getState() == sm.ORDER_ADDRESS);
        acceptAgreement(); // the address screen shows the agreement not yet accepted over itself
    }

    /** Taps the pickup on the address screen and waits for the search sheet. */
    public void searchPickup() {
        fragment(OrderAddressFragment.class).getView().findViewById(R.id.llAddress).performClick();
        waitFor("the search sheet", () -> sheet() != null && sheet().getView() != null);
    }

    /** The destination by moving the map: from the address screen to the search sheet, to the map, a drag, then OK. */
    public void pickDestinationOnTheMap() {
        waitFor("the address screen", () -> fragment(OrderAddressFragment.class)).getView()
                .findViewById(R.id.btnSearchTo).findViewById(R.id.content).performClick();
        waitFor("the search sheet", () -> sheet() != null && sheet().getView() != null);
        sheet().getView().findViewById(R.id.btnChooseOnMap).findViewById(R.id.content).performClick();
        View map = waitFor("the map", () -> fragment(frmChooseOnMap.class)).getActivity().findViewById(R.id.mapViewMain);
        long t = android.os.SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 320, 310, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 320, 310, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400)); // the lookup waits for the map to settle
        waitFor("the house under the map", () -> ((TextView) fragment(frmChooseOnMap.class).getView().findViewById(R.id.tvFirstLine)).getText().toString().contains(", "));
        fragment(frmChooseOnMap.class).getView().findViewById(R.id.btnOK).performClick();
    }

    /** From the address screen: the pickup typed and picked, the destination picked on the map; gives the order screen. */
    public OrderMainFragment orderScreen() {
        searchPickup();
        sheetRow("Ленина 5", "Ленина, 5").performClick();
        pickDestinationOnTheMap();
        return waitFor("the order screen", () -> fragment(OrderMainFragment.class));
    }

    /** From the address screen, an order composed on the screens and sent; gives its refid once it is followed. */
    public String orderThroughTheScreens() {
        OrderMainFragment main = orderScreen();
        AppState2 sm = Session.getInstance().getAppState();
        lime.taxi.key.lib.dao.ComposingOrderData data = sm.COMPOSINGORDER.getComposingOrderData();
        waitFor("the estimate", () -> !data.isEstimCostListUpdateInProggress() && data.getEstimCostInfo() != null);
        main.getView().findViewById(R.id.btnCreateOrder).performClick();
        waitFor("the order followed", () -> {
            Dialog offer = ShadowDialog.getLatestDialog(); // a client with bonuses is offered to pay with them: continue
            if (offer instanceof android.support.v7.app.AlertDialog && offer.isShowing()) {
                ((android.support.v7.app.AlertDialog) offer).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            return sm.getState() == sm.ORDER_ACTIVE;
        });
        return sm.getOrderInfo().getRefId();
    }

    /** The stand-in's order info of this user's order refid, as the app is answered. */
    public ParamRespOrderInfo serverOrder(String refid) {
        ParamReqOrderChange req = new ParamReqOrderChange(Session.getInstance().getSettings().getAuthRec());
        req.setRefid(refid);
        return server.company().orderInfo(req);
    }

    /** Waits for a message dialog shown after previous (not a progress dialog shown meanwhile). */
    public Dialog nextMessage(Dialog previous) {
        return waitFor("a message", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView message = d == previous || !d.isShowing() || d instanceof ProgressDialog ? null : d.findViewById(android.R.id.message);
            return message != null && message.getText().length() > 0 ? d : null;
        });
    }

    /** Taps the positive button of the dialog shown last. */
    public void confirmLatestDialog() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        follow();
    }

    /** Taps the row at position of the popup list shown last (a popup menu). */
    public void pickInPopup(int position) {
        listIn(shadowOf(app).getLatestPopupWindow().getContentView()).performItemClick(null, position, position);
        follow();
    }

    private static ListView listIn(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = listIn(((ViewGroup) v).getChildAt(i));
            if (l != null) {
                return l;
            }
        }
        return null;
    }

    /** On the card form: types the card (12/30, CVV 123), then passes the stand-in's 3-D Secure page as a browser would. */
    public void addCardOnForm(String number) throws IOException {
        frmCardSetupAdd form = waitFor("the card form", () -> fragment(frmCardSetupAdd.class));
        ((EditText) form.getView().findViewById(R.id.edCardNum)).setText(number);
        ((EditText) form.getView().findViewById(R.id.edExpDate)).setText("12/30");
        ((EditText) form.getView().findViewById(R.id.edCVV)).setText("123");
        form.getView().findViewById(R.id.btnAdd).performClick();

        RegisterCardFragment page = waitFor("the 3-D Secure page", () -> fragment(RegisterCardFragment.class));
        WebView web = page.webView;
        assertTrue(shadowOf(web).getLastLoadData().data.contains(page.cardInfo.url));
        String md = page.cardInfo.params.get("MD");
        post(page.cardInfo.url, "MD=" + md + "&PaReq=x");
        String next = post(page.cardInfo.url + "/finish", "MD=" + md + "&code="
                + URLEncoder.encode(server.company().lastCardCode(), "UTF-8"));
        assertNotNull(next);
        assertTrue(next.endsWith("_blank"));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next);
        follow();
    }

    /** Posts the form; gives the address it is sent on to. */
    private static String post(String url, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        c.getResponseCode();
        return c.getHeaderField("Location");
    }

    /** Draws the front activity's window into a PNG file. */
    public File screenshot(File file) throws IOException {
        View root = front().getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Closes every activity, as when the app's process ends; the server keeps running. */
    public void closeActivities() {
        shadowOf(getMainLooper()).idle();
        while (!stack.isEmpty()) {
            close(stack.remove(stack.size() - 1));
        }
    }

    /** Accepts the agreement that the address screen shows over itself for a new user; returns the address screen. */
    public OrderAddressFragment acceptAgreement() {
        waitFor("the agreement", () -> {
            AgreementFragment f = fragment(AgreementFragment.class);
            return f != null && f.getView().findViewById(R.id.llContent).isShown();
        });
        ((CheckBox) front().findViewById(R.id.checkbox)).setChecked(true);
        front().findViewById(R.id.btnOK).performClick();
        return waitFor("the address screen", () -> fragment(OrderAddressFragment.class));
    }

    /** Presses and releases Enter on a field, as a keyboard does. */
    public static void pressEnter(View field) {
        field.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_ENTER));
    }

    /** The address search sheet (or the sheet that took its place), or null. */
    public android.support.v4.app.DialogFragment sheet() {
        return (android.support.v4.app.DialogFragment) ((android.support.v4.app.FragmentActivity) front())
                .getSupportFragmentManager().findFragmentByTag("frmFromPreBottom");
    }

    /** Types into the address sheet's search field (unless query is null) and waits for a row whose first line holds text. */
    public View sheetRow(String query, String text) {
        waitFor("the search sheet", () -> sheet() != null && sheet().getView() != null);
        if (query != null) {
            ((android.support.v7.widget.SearchView) sheet().getView().findViewById(R.id.edtSearchFrom)).setQuery(query, false);
            shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(600)); // the search waits for a pause in typing
        }
        return waitFor("a row " + text, () -> row(sheet().getView().findViewById(R.id.rvAddresses), text));
    }

    /** The list's row whose first line holds text, or null. */
    public static View row(android.view.ViewGroup list, String text) {
        list.measure(0, 0);
        list.layout(0, 0, 720, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            android.widget.TextView first = list.getChildAt(i).findViewById(R.id.tvFirstLine);
            if (first != null && first.getText().toString().contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
