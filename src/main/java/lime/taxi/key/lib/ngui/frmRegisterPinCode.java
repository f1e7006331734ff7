/*
 * Drives the registration screen where the user types the PIN code sent to their phone and can ask
 * for a new one. Entering a PIN of 3 to 7 characters passes it to the hosting activity, which must
 * implement PinCodeListener. A self-reposting countdown task runs once a second while the view
 * exists. It shows the time left until resending is allowed, then fades in the card holding the
 * resend action. Resending reports the event, asks AuthFlow for a new PIN and fades that card out
 * again.
 */
package lime.taxi.key.lib.ngui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.concurrent.TimeUnit;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.service.task.AuthFlow;
import lime.taxi.key.lib.utils.PhoneFormatter;

public class frmRegisterPinCode extends BaseFragment {

    @BindView(R.id.card_view2)
    View card2;
    @BindView(R.id.tvInfo1)
    TextView tvInfo1;

    @BindView(R.id.btnResend)
    Button btnResend;

    @BindView(R.id.edPinCode)
    EditText edPinCode;

    @BindView(R.id.btnRecall)
    Button btnRecall;
    @BindView(R.id.btnOK)
    Button btnOK;

    @BindView(R.id.layPinCode)
    TextInputLayout layPinCode;

    @BindView(R.id.tvTime)
    TextView tvTime;


    PinCodeListener noopListener = new PinCodeListener() {
        @Override
        public void onPinCodeEntered(String pin) {
            // noop
        }
    };

    /**
     * Replaced by the attached activity in onAttach and reset to noopListener in onDetach.
     */
    PinCodeListener listener = noopListener;

    public static frmRegisterPinCode newInstance() {
        return new frmRegisterPinCode();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener =noopListener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException at attach time if the host activity does not
        // implement PinCodeListener.
        listener = (PinCodeListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.frmregister_pincode, container, false);
        ButterKnife.bind(this, v);


        edPinCode.setImeOptions(EditorInfo.IME_ACTION_GO);
        edPinCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_GO) {
                    submitPinCode();
                    return true; // consume.
                }
                return false;
            }
        });

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPinCode();
            }
        });

        // The phone held by AuthFlow is formatted and substituted into an HTML string resource, so
        // the resource may carry markup around the number.
        String phone = getServiceLocator().getAuthFlow().getPhone();
        phone = PhoneFormatter.format(phone);

        String infoTxt = String.format(getActivity().getResources().getString(R.string.frmreg_pincode_info), phone);
        tvInfo1.setText( Html.fromHtml(infoTxt));

        // Starts the once-a-second countdown loop right away, so the timer text is correct on the
        // first frame rather than after a one-second delay.
        countdownTask.run();

        return v;
    }

    @OnClick(R.id.btnRecall)
    public void onBtnRecallClick(){
        serviceRegistry.reportRegistrationPinRecall();
        String taxiphone= getServiceLocator().getSettings().getCurrentConfig().getTaxiphone();
        // ACTION_DIAL only opens the dialer with the number filled in; the user still has to place
        // the call.
        Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+taxiphone));
        startActivity(dialIntent);
    }

    @OnClick(R.id.btnResend)
    public void onBtnResendClick(){
        serviceRegistry.reportRegistrationPinResend();
        getServiceLocator().getAuthFlow().resendPin();
        // Hiding the card makes the countdown's visibility check true again, so on later ticks it
        // shows the timer or the card again based on the step time.
        hideResendCard();
    }

    Handler handler = new Handler();

    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // Returning here also skips the repost below, which ends the loop once the view is
            // gone.
            if (isViewDestroyed())
                return;

            AuthFlow f=getServiceLocator().getAuthFlow();

            // The timer only counts while the resend card is hidden and AuthFlow reports step 4;
            // in every other case the time label is hidden.
            if (card2.getVisibility()!=View.VISIBLE && f.getStep()==4) {
                // resending becomes available 30 seconds after the step started
                long timeleft = f.getStepTime() + 30000L - System.currentTimeMillis();

                // With 25400 ms left, minutes are 0 and seconds are 25 minus 0, giving "00:25".
                // Once 1000 ms or less remains, the card is shown instead of a final "00:00".
                if (timeleft>1000) {
                    String time = String.format("%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(timeleft),
                            TimeUnit.MILLISECONDS.toSeconds(timeleft) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeleft)));
                    tvTime.setVisibility(View.VISIBLE);
                    tvTime.setText(time);
                } else {
                    tvTime.setVisibility(View.GONE);
                    showResendCard();
                }
            } else {
                tvTime.setVisibility(View.GONE);
            }


            // Reposts itself for the next tick; onDestroy clears the handler so no tick outlives
            // the fragment.
            handler.postDelayed(countdownTask, 1000);
        }
    };

    @Override
    public void onDestroy() {
        // Passing null removes every pending callback and message on this handler, including the
        // queued countdown tick.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void submitPinCode() {
        String pin = edPinCode.getEditableText().toString();
        // Accepts lengths 3 through 7 inclusive, so "12" shows the error and "1234" goes to the
        // listener.
        if (pin==null || pin.length()<3 || pin.length()>7) {
            layPinCode.setError(getString(R.string.frmregister_pincode_incorrectpincode));
        } else {
            // Clears an error left by an earlier bad attempt before handing the PIN on.
            layPinCode.setError(null);
            hideKeyboard(edPinCode);
            listener.onPinCodeEntered(pin);
        }
    }


    private void showResendCard() {

        // Made visible before the fade-in starts; this also stops the countdown from counting on
        // later ticks.
        card2.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
        card2.startAnimation(anim);

    }

    private void hideResendCard() {
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The fade-out can end after the view is destroyed, when card2 may no longer be
                // bound, so it is only hidden if the view still exists.
                if (!isViewDestroyed())
                    card2.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        card2.startAnimation(anim);

    }

    public interface PinCodeListener {
        void onPinCodeEntered(String pinCode);
    }
}
