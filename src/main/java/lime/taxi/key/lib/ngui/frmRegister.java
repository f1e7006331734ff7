/*
 * Registration screen that shows one fragment at a time, chosen by the step that the service's
 * AuthFlow reports. Fragments pass user input through the three listener methods into AuthFlow.
 * AuthFlow's StepChange events bring control back to updateDisplayState, which maps the step to a
 * screen. It then swaps the fragment, picking the slide direction by comparing the new screen with
 * prevStep. Some steps are back-type; they schedule a 500 ms recheck before a progress indicator
 * appears.
 */
package lime.taxi.key.lib.ngui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.ngui.map.DialogHelper;
import lime.taxi.key.lib.service.task.AuthFlow;

// Экран регистрации
public class frmRegister extends BaseActivity implements
        frmRegisterPhone.PhoneListener,
        frmRegisterPinCode.PinCodeListener,
        frmRegisterUserInfo.UserInfoListener
{

    /**
     * Last screen number shown. -10 means nothing has been shown yet. It is saved across
     * recreation so the slide direction stays consistent.
     */
    private int prevStep = -10;
    private boolean backPending = false;
    private Handler handler = new Handler();
    /**
     * Rechecks the step 500 ms after a back-type step. It does nothing if the activity is
     * destroyed or cancelBack has cleared the flag in the meantime.
     */
    private Runnable delayedBackTask = new Runnable() {
        @Override
        public void run() {
            if (!isActivityDestroyed() && backPending) {
                updateDisplayState(false);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frmregister);

        if (savedInstanceState != null) {
            prevStep = savedInstanceState.getInt("prevStep", prevStep);
        }

        this.updateDisplayState(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes any queued delayedBackTask so it cannot run after destruction.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("prevStep", prevStep);
        super.onSaveInstanceState(outState);
    }

    // Какой фрагмент показывать, зависит от шага регистрации
    private void updateDisplayState(boolean forceShow) {
        logger.trace();
        int step = getService().getAuthFlow().getStep();

        // Step to screen mapping: 1 gives 2; 2 and 3 give 3; 4, 5 and 6 give 4; 7 gives 5; 8 gives
        // 6; any other step gives 1. Steps 3, 5 and 6 are also back-type, so step 5 gives screen 4
        // with back set.
        int currentStep = 3;
        boolean back = false;
        switch (step) {
            case 1:
                currentStep = 2;
                break;
            case 2:
                break;
            case 3:
                back = true;
                break;
            case 4:
                currentStep = 4;
                break;
            case 5:
            case 6:
                currentStep = 4;
                back = true;
                break;
            case 7:
                currentStep = 5;
                break;
            case 8:
                currentStep = 6;
                break;
            default:
                currentStep = 1;
                break;
        }

        logger.debug("onUpdateDisplayState currentStep=" + currentStep);

        if (back) {
            handleBack();
        } else {
            cancelBack();
        }

        // Skips the swap when the screen is unchanged, unless forced or nothing has been shown
        // yet. Example: prevStep 4 and step 3 give currentStep 3 and forward false, so the phone
        // screen slides in from the other side.
        if (!forceShow && prevStep == currentStep && prevStep != -10) return;
        boolean forward = currentStep >= prevStep;
        prevStep = currentStep;

        switch (currentStep) {
            case 2:
                replaceFragment(forward, new AgreementFragment());
                break;
            case 3:
                replaceFragment(forward, new frmRegisterPhone());
                break;
            case 4:
                replaceFragment(forward, frmRegisterPinCode.newInstance());
                break;
            case 5:
                replaceFragment(forward, new frmRegisterUserInfo());
                break;
            // Screens 1 and 6 only update prevStep, and the current fragment stays.
            default:
                break;
        }
    }

    // Первый вызов откладывает обновление, повторный показывает прогресс
    private void handleBack() {
        // The first back-type update only schedules a recheck. If the recheck still sees a
        // back-type step, progress id -100 is shown and the flag resets. A non-back step runs
        // cancelBack, which hides that same id.
        if (!backPending) {
            backPending = true;
            handler.postDelayed(delayedBackTask, 500);
        } else {
            backPending = false;
            showProgress(-100, null);
        }
    }

    private void cancelBack() {
        backPending = false;
        hideProgress(-100);
    }

    private void replaceFragment(boolean forward, Fragment fragment) {
        logger.trace();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Forward swaps use left-slide animations to enter and exit and right-slide ones for pop;
        // backward swaps reverse them.
        if (forward) {
            transaction.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit,
                    R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
        } else {
            transaction.setCustomAnimations(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit,
                    R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
        }
        transaction.replace(R.id.fragment_content, fragment);
        transaction.commit();
    }

    @Override
    public void onPhoneEntered(String phone) {
        logger.trace();
        getService().getAuthFlow().sendPhone(phone);
    }

    @Override
    public void onPinCodeEntered(String code) {
        logger.trace();
        getService().getAuthFlow().sendPinCode(code);
    }

    @Override
    public void onUserInfoSaved() {
        logger.trace();
        getService().getAuthFlow().confirmUserInfo();
    }

    @Override
    public void onBackPressed() {
        // AuthFlow decides whether a previous step exists. When goBack returns false, the app
        // state exits.
        if (!getService().getAuthFlow().goBack()) {
            getService().getAppState().exit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home acts as back, and super still runs afterwards with the same item.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    // ####################################################################
    // Обработчики команд от движка
    public void onEventMainThread(AuthFlow.StepChange command) {
        // Ignores the event's contents and reads the current step from AuthFlow again.
        updateDisplayState(false);
    }

    public void onEventMainThread(AuthFlow.MessageEvent command) {
        getService().getNotifier().notifyUser(command.message);
        DialogHelper.showMessage(this, command.message);
    }
}
