/*
 * Feeds the app the ways it is reached from outside the UI, then checks the effect on Session
 * settings, the AppState2 state machine, AppRunner's server and the activities started. push
 * builds a Firebase messaging intent from key and value pairs and runs
 * LimeFirebaseMessagingService on it. The referrer and log-upload receivers are called directly
 * through onReceive. openLink first checks that the package manager resolves a browsable view
 * intent to frmExternalLinkReceiver, then starts that activity. Most tests register through
 * AppRunner's auth flow first, so the session has an account before the outside entry arrives.
 */
package lime.taxi.key.lib.ngui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.dao.ComposingOrderData;
import lime.taxi.key.lib.ngui.address.CustomAddress;
import lime.taxi.key.lib.service.LimeFirebaseMessagingService;
import lime.taxi.key.lib.service.ReferrerPromoReceiver;
import lime.taxi.key.lib.service.Session;
import lime.taxi.key.lib.service.state.AppState2;
import lime.taxi.key.lib.updater.LimeSendLogReceiver;
import lime.taxi.key.lib.utils.AppLogger;

/** What reaches the app from outside: pushes, the install referrer, the log-upload alarm. */
@RunWith(RobolectricTestRunner.class)
public class OutsideEntriesTest {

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
     * keysAndValues alternates keys and values: push("a", "1", "b", "2") gives the extras a=1 and
     * b=2. An odd count throws ArrayIndexOutOfBoundsException on the last key.
     */
    private static void push(String... keysAndValues) {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        // startCommand(0, 1) passes flags 0 and start id 1 and runs the service's onStartCommand
        // with the intent before push returns.
        Robolectric.buildService(LimeFirebaseMessagingService.class, message).create().startCommand(0, 1);
    }

    @Test
    public void pushWithATextOpensTheMessageScreen() {
        push("title", "Акция", "body", "Скидка 10% до воскресенья");
        app.follow();
        // follow lets the activity started by the push become the front one before it is checked.
        assertTrue(app.front() instanceof frmFcmMessage);
        assertEquals("Скидка 10% до воскресенья", ((TextView) app.front().findViewById(R.id.tvBody)).getText().toString());
    }

    @Test
    public void orderUpdatePushMovesTheOrderAndAnUnreadableOneIsIgnored() throws Exception {
        app.registerThroughAuthFlow(PHONE);
        // ref is the order's reference, used later to dispatch the order on the server and to read
        // back its record.
        String ref = DrawerTest.order(session, 110);
        assertSame(sm.ORDER_ACTIVE, sm.getState());

        // An order-update push whose payload is not JSON must leave the state unchanged rather
        // than fail the service.
        push("payloadtype", "3", "payload", "{not json");
        assertSame(sm.ORDER_ACTIVE, sm.getState());

        // The server dispatches the order first, and its current record is serialized as the
        // payload, so the push alone must move the state to ORDER_ASSIGNED.
        app.server.dispatch(ref);
        push("payloadtype", "3", "payload", new ObjectMapper().writeValueAsString(app.serverOrder(ref)));
        assertSame(sm.ORDER_ASSIGNED, sm.getState());
    }

    @Test
    public void referrerPromoCodeIsStoredAndOfferedAtTheNextStart() throws Exception {
        app.registerThroughAuthFlow(PHONE);
        // The referrer holds several query-style parameters, and only the taxipromo value is
        // expected to be stored, so picking that one parameter out is covered too.
        new ReferrerPromoReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=site&taxipromo=LIME50"));
        assertEquals("LIME50", session.getSettings().getPromoCode());

        // A fresh launch with a code stored must land on the promo input screen with the code
        // filled in; the front activity's description is the failure message.
        app.launch();
        assertTrue(String.valueOf(app.front()), app.front() instanceof frmInputPromoCode);
        assertEquals("LIME50", ((TextView) app.front().findViewById(R.id.edPromoCode)).getText().toString());
    }

    @Test
    public void logUploadBroadcastDeliversTheLogToTheServer() throws Exception {
        app.registerThroughAuthFlow(PHONE);
        // Registration has already written to the log, so there is something to upload.
        File log = new File(AppLogger.getInstance().getLogPath());
        assertTrue(log.length() > 0);

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // mTypeName is set by reflection because NetworkInfo has no public setter for it; each
        // network is named by its type, WIFI or MOBILE.
        for (NetworkInfo n : cm.getAllNetworkInfo()) { // Robolectric's networks are connected but unnamed
            ReflectionHelpers.setField(n, "mTypeName", n.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
        new LimeSendLogReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent(RuntimeEnvironment.getApplication(), LimeSendLogReceiver.class));
        // Polled until the server counts exactly one uploaded log.
        app.waitFor("the log uploaded", () -> app.server.uploadedLogs() == 1);
        // the sent lines are cleared (other threads may start a new log at once)
        app.waitFor("the log cleared", () -> !holds(log, "try startUpload"));
    }

    /**
     * True only if the file exists and its UTF-8 text contains the line. A missing file counts as
     * not holding it, and a read error fails the test as an AssertionError.
     */
    private static boolean holds(File log, String line) {
        try {
            return log.exists() && new String(Files.readAllBytes(log.toPath()), "UTF-8").contains(line);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The link opened as a browser hands it on: it must reach the link receiver, which handles it. */
    private static void openLink(String url) {
        // The browsable category is the one a browser adds when it hands a link on, so the resolve
        // must match the receiver's filter for such links.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        // With flags 0, the activity the package manager resolves is compared by class name with
        // the link receiver.
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(frmExternalLinkReceiver.class.getName(), handler.activityInfo.name);
        // setup runs the receiver through create, start and resume with the link as its intent.
        Robolectric.buildActivity(frmExternalLinkReceiver.class, link).setup();
    }

    @Test
    public void promoLinkOpensTheAppAndStoresTheCode() throws Exception {
        app.registerThroughAuthFlow(PHONE);
        openLink("https://lime.taxi.local/promo/?taxipromo=LIME100");
        assertEquals("LIME100", session.getSettings().getPromoCode());
        boolean top = false; // the app brought up (a relaunch left over from an earlier step may come too)
        Intent started;
        // Each call removes one recorded start from the application's shadow, so the loop drains
        // them all and ends on null; top becomes true if any of them was frmTop.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            top |= frmTop.class.getName().equals(started.getComponent().getClassName());
        }
        assertTrue(top);

        // The second link carries the code in the path instead of a query parameter, over http,
        // and must replace the stored code.
        openLink("http://lime.taxi.local/promo/BONUS200");
        assertEquals("BONUS200", session.getSettings().getPromoCode());
    }

    @Test
    public void orderLinkOpensTheAppWithItsAddressesOnce() throws Exception {
        app.registerThroughAuthFlow(PHONE);
        // The app is launched and the agreement accepted first, so the order link reaches an app
        // already past the agreement.
        app.launch();
        app.acceptAgreement();
        // start_latitude is not a number and end_longitude is missing, so no address can be read
        // and nothing is stored for the next order.
        openLink("https://lime.taxi.local/order?start_latitude=north&start_longitude=83.76&end_latitude=53.36");
        assertNull(session.getSettings().getAddressListRefererCreateOrder()); // no address could be read: nothing

        openLink("https://lime.taxi.local/order?start_latitude=53.351&start_longitude=83.761&from_address=Вокзал"
                + "&end_latitude=53.362&end_longitude=83.782&to_address=Парк");
        // With both points and names given, follow lets the app move the stored addresses into the
        // draft.
        app.follow();
        ComposingOrderData draft = sm.COMPOSINGORDER.getComposingOrderData();
        assertEquals("Вокзал", ((CustomAddress) draft.getAddressList().get(0)).getDisplayName());
        assertEquals("Парк", ((CustomAddress) draft.getAddressList().get(1)).getDisplayName());
        // The coordinates pass through as numbers: end_latitude 53.362 must be the destination's
        // latitude to within 1e-9.
        assertEquals(53.362, draft.getAddressList().get(1).toPoint().getLat(), 1e-9);
        assertNull(session.getSettings().getAddressListRefererCreateOrder()); // used once
        // The pickup's name must also reach the first line of the address widget, so that text is
        // polled.
        TextView pickup = app.waitFor("the address screen", () -> app.fragment(OrderAddressFragment.class))
                .getView().findViewById(R.id.addressInfoWidget).findViewById(R.id.tvFirstLine);
        app.waitFor("the pickup shown", () -> pickup.getText().toString().contains("Вокзал"));
    }
}
