/*
 * Drives registration through AppRunner, starting each test on the phone screen with the agreement
 * already accepted. The setup picks the second district and waits until the agreement's content is
 * visible. It then ticks the checkbox, presses OK and waits for frmRegisterPhone. One test follows
 * the whole path: phone, the PIN the server issued for that phone, a user name, then the order
 * address screen. The other test checks that a too-short number brings a message and keeps the
 * phone screen, and that a wrong PIN keeps the PIN screen and the REGISTER state.
 */
package lime.taxi.key.lib.ngui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.service.Session;
import lime.taxi.key.lib.service.state.AppState2;

/** Registration from the start: agreement, phone, PIN code from the stand-in server, user name; and what is refused. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * Used both to type on the phone screen and to look up the PIN the server issued for this
     * number; the first test also compares it with the phone saved in the user info.
     */
    private static final String PHONE = "+79130001122";

    private AppRunner app;
    private final AppState2 sm = Session.getInstance().getAppState();

    @Before
    public void start() throws Exception {
        app = new AppRunner();
        app.pickSecondDistrict();
        // The condition needs the fragment and its llContent shown; with no fragment yet it gives
        // false instead of throwing, so waitFor keeps polling.
        app.waitFor("the agreement", () -> {
            AgreementFragment f = app.fragment(AgreementFragment.class);
            return f != null && f.getView().findViewById(R.id.llContent).isShown();
        });
        ((CheckBox) app.front().findViewById(R.id.checkbox)).setChecked(true);
        app.front().findViewById(R.id.btnOK).performClick();
        app.waitFor("the phone screen", () -> app.fragment(frmRegisterPhone.class));
    }

    @After
    public void stop() {
        app.stop();
    }

    /** Picks Russia in the country list and types the number. */
    private void enterPhone(String digits) {
        Spinner countries = (Spinner) app.front().findViewById(R.id.spCountry);
        // The loop does not stop at the first match, so if several items carried "RU" the last one
        // would stay selected; if none does, the selection is left as it was.
        for (int i = 0; i < countries.getCount(); i++) {
            if ("RU".equals(((frmRegisterPhone.CountryItem) countries.getItemAtPosition(i)).isoCode)) {
                countries.setSelection(i);
            }
        }
        // Runs what the country selection set off before the number is typed into edPhone.
        app.follow();
        ((EditText) app.front().findViewById(R.id.edPhone)).setText(digits);
        app.front().findViewById(R.id.btnOK).performClick();
    }

    private void enterPin(String pin) {
        ((EditText) app.front().findViewById(R.id.edPinCode)).setText(pin);
        app.front().findViewById(R.id.btnOK).performClick();
    }

    private String shownMessage() {
        // Takes the most recent dialog Robolectric recorded, so the caller must read it right
        // after the action that should open it.
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails the test when no dialog was shown or the latest one was already closed.
        assertTrue(d != null && d.isShowing());
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aNewUserRegistersAndLandsOnTheOrderAddressScreen() {
        assertNotNull(Session.getInstance().getSettings().getClientAgreedLicense());
        enterPhone(PHONE);
        app.waitFor("the PIN screen", () -> app.fragment(frmRegisterPinCode.class));
        // The PIN is read from the server for PHONE, so the test works whatever code the server
        // generated.
        enterPin(app.server.lastPin(PHONE));
        app.waitFor("the user name screen", () -> app.fragment(frmRegisterUserInfo.class));
        ((EditText) app.front().findViewById(R.id.edUserName)).setText("Анна");
        app.front().findViewById(R.id.btnOK).performClick();

        // Both the state machine and the shown fragment must reach the order address step; either
        // alone could be true during the move.
        app.waitFor("the order address screen", () -> sm.getState() == sm.ORDER_ADDRESS && app.fragment(OrderAddressFragment.class) != null);
        assertEquals(PHONE, Session.getInstance().getSettings().getUserInfo().getPhone());
    }

    @Test
    public void aMalformedPhoneAndAWrongPinAreRefused() {
        // Only four digits follow the country code, so the phone screen refuses the number before
        // anything is sent and shows the incorrect-number message.
        enterPhone("+7913");
        assertEquals(app.front().getString(R.string.frmregister_phone_incorrectphonenumber), shownMessage());
        assertNotNull(app.fragment(frmRegisterPhone.class));

        enterPhone(PHONE);
        app.waitFor("the PIN screen", () -> app.fragment(frmRegisterPinCode.class));
        String pin = app.server.lastPin(PHONE);
        // This dialog is kept so that nextMessage can tell the PIN refusal apart from the dialog
        // already recorded for the malformed number.
        Dialog phoneRefusal = ShadowDialog.getLatestDialog();
        // Takes whichever of "0000" and "1111" differs from the issued PIN, so the code typed is
        // always wrong.
        enterPin(pin.equals("0000") ? "1111" : "0000");
        app.nextMessage(phoneRefusal);
        assertEquals(4, Session.getInstance().getAuthFlow().getStep());
        assertTrue(shownMessage().length() > 0);
        assertNotNull(app.fragment(frmRegisterPinCode.class));
        // A refused PIN must not move the state machine on from REGISTER.
        assertSame(sm.REGISTER, sm.getState());
    }
}
