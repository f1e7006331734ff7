/*
 * Drives phone registration as a numbered step machine: sendPhone requests a PIN, sendPinCode
 * registers it, authorize fetches the user profile, and completion sets step 8. Each public action
 * checks the current step and moves to a busy step on the calling thread. It then runs the network
 * call on the session executor, and the result is applied only if the step is still the busy one,
 * so a goBack in the meantime makes the result get logged and dropped. Every real step change
 * posts a StepChange on the default EventBus, and failures post a MessageEvent.
 */
package lime.taxi.key.lib.service.task;

import android.text.TextUtils;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.dao.Settings;
import lime.taxi.key.lib.service.Session;
import lime.taxi.key.lib.utils.AppLogger;
import lime.taxi.taxiclient.webAPIv2.DistrictInfo;
import lime.taxi.taxiclient.webAPIv2.ParamReqAuthRec;
import lime.taxi.taxiclient.webAPIv2.ParamRespSucces;
import lime.taxi.taxiclient.webAPIv2.ParamRespUserPrefs;
import lime.taxi.taxiclient.webAPIv2.ReadUserProfile;

import de.greenrobot.event.EventBus;

public class AuthFlow {
    private String phoneNumber = "";
    private String pinCode = "";
    /**
     * Starts as the profile given to the constructor and is replaced by authorize when the server
     * returns one.
     */
    private ReadUserProfile userProfile;
    private final DistrictInfo district;

    /**
     * Wall-clock time in milliseconds of the last real step change; it holds the construction time
     * until the first change.
     */
    private long stepTime = System.currentTimeMillis();

    /**
     * Volatile because executor threads read and set it while calls from the caller's thread do
     * too; the values used here run from 1 to 8.
     */
    private volatile int step = 1;

    /**
     * The step goBack returns to for steps without their own rule; the constructor fixes it at 1.
     */
    private final int initialStep;



    private AppLogger log = AppLogger.getInstance();

    public AuthFlow(String phone, String pin, DistrictInfo district, ReadUserProfile userProfile) {
        this.district = district;
        this.phoneNumber = phone;
        this.pinCode = pin;
        this.userProfile = userProfile;

        initialStep = 1;
        step = initialStep;

    }

    private Session service() {
        return Session.getInstance();
    }

    /**
     * Posted on the default EventBus by showError to carry an error text to listeners.
     */
    public static class MessageEvent {
        public final String message;

        private MessageEvent(String message) {
            this.message = message;
        }
    }

    /**
     * Posted by setStep with the new and the previous step.
     */
    public static class StepChange {
        private final int newStep;
        private final int oldStep;

        private StepChange(final int newStep, final int oldStep) {
            this.newStep = newStep;
            this.oldStep = oldStep;
        }
    }

    /**
     * When newStep equals the current step, the timestamp, the log entry and the event are all
     * skipped, so listeners hear only of real changes.
     */
    private void setStep(final int newStep) {
        int prevStep = step;
        step = newStep;
        if (prevStep != step) {
            stepTime = System.currentTimeMillis();
            log.debug("setStep " + newStep);
            EventBus.getDefault().post(new StepChange(newStep, prevStep));
        }
    }

    /**
     * Returns true when it changed the step and false when there is nowhere to go back. Steps 4
     * and 7 return to phone entry (2), and steps 1 and 2 stay put. Any other step (3, 5, 6, 8)
     * falls back to initialStep: for example, step 3 becomes 1, which also makes the pending PIN
     * request's result be ignored.
     */
    public boolean goBack() { // from the current step back to an earlier step

        switch (step) {
            case 7:
                setStep(2);
                return true;
            case 1:
            case 2:
                return false;
            case 4:
                setStep(2);
                return true;
            default:
                if (isInitialStep()) {
                    return false;
                }
                setStep(initialStep);
                return true;
        }
    }

    /**
     * Resolves a string resource through the session's application; used here for the generic
     * error text.
     */
    private String getString2(int resId) {
        return service().getApplication().getString(resId);
    }

    private void showError(String msg) {
        EventBus.getDefault().post(new MessageEvent(msg));
    }

    public void startRegistration() {
        setStep(2);
    }

    /**
     * Acts only from step 2 and with a loaded config; otherwise the call is silently ignored.
     */
    public void sendPhone(final String phone) {
        if (step != 2) {
            return;

        }

        Settings settings = service().getSettings();
        if (settings.getCurrentConfig() == Settings.NullConfig) {
            return;
        }

        // Step 3 is set before the task is queued, so a second call is rejected by the step check
        // above.
        phoneNumber = phone;
        setStep(3);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("RequestPin");
                ParamRespSucces res = service().requestPin(phone);
                // Only a still-current step 3 applies the result. Success moves to PIN entry (4);
                // failure returns to step 2 with the server message, or with the generic text when
                // no response came.
                if (step == 3) {
                    if (res != null && res.isSuccess()) {
                        setStep(4);
                    } else {
                        setStep(2);
                        showError(res == null ? getString2(R.string.app_error_common) : res.getMsg());
                    }
                } else {
                    log.error("incorrect transition requestPin, currentStep=" + step);
                }
            }
        };

        service().getExecutor().execute(task);
    }

    /**
     * Acts only from step 4 and reuses the number stored by sendPhone; step 6 marks the resend as
     * running.
     */
    public void resendPin() {
        if (step != 4) {
            return;
        }
        setStep(6);

        Runnable task = new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("ResendPin");

                ParamRespSucces res = service().requestPin(phoneNumber);
                if (step == 6) {
                    // Both outcomes return to PIN entry (4); only a failure also posts an error.
                    if (res != null && res.isSuccess()) {
                        setStep(4);
                    } else {
                        setStep(4);
                        showError(res == null ? getString2(R.string.app_error_common) : res.getMsg());
                    }
                } else {
                    log.error("incorrect transitoin requestPin, currentStep=" + step);
                }
            }
        };

        service().getExecutor().execute(task);
    }

    /**
     * Acts only from step 4; it stores the PIN for authorize and completeRegistration and marks
     * step 5 before the registerPin call.
     */
    public void sendPinCode(final String pin) {
        if (step != 4) {
            return;
        }
        pinCode = pin;
        setStep(5);

        Runnable task = new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("RegisterPin");

                ParamRespSucces res = service().registerPin(phoneNumber, pin);
                if (step == 5) {
                    if (res != null && res.isSuccess()) {
                        // Runs authorize on the executor thread; its own step-5 check passes
                        // because the step was just verified.
                        authorize();
                    } else {
                        setStep(4);
                        showError(res == null ? getString2(R.string.app_error_common) : res.getMsg());
                    }
                } else {
                    log.error("incorrect transitoin registerPin, currentStep=" + step);
                }
            }
        };

        service().getExecutor().execute(task);
    }

    /**
     * Needs step 5 and a loaded config; if either is missing it returns without changing the step.
     * The request carries the phone, the PIN, the district index from the current config and
     * device details from settings.
     */
    public void authorize() {
        if (step != 5)
            return;

        if (service().getSettings().getCurrentConfig() == Settings.NullConfig) {
            return;
        }

        Settings settings = service().getSettings();
        ParamReqAuthRec req = new ParamReqAuthRec(
                phoneNumber,
                pinCode,
                settings.getCurrentConfig().getDistrictInfo().getIdx(),
                settings.getDeviceid(),
                settings.getDeviceModel(),
                settings.getOsVersion(),
                settings.getAppVersion()
        );

        ParamRespUserPrefs userPrefs = service().getUserPrefs(req);
        // A missing response or profile sends the user back to PIN entry (4) with the generic
        // error.
        if (userPrefs == null || userPrefs.getUserProfile() == null) {
            setStep(4);
            showError(getString2(R.string.app_error_common));
        } else {

            setUserProfile(userPrefs.getUserProfile());

            // An empty user name leads to step 7, where confirmUserInfo completes registration.
            if (TextUtils.isEmpty(userPrefs.getUserProfile().getUserName())) {
                setStep(7);
            } else {
                completeRegistration();
            }
        }
    }

    /**
     * Finishes registration once the user info collected at step 7 is confirmed.
     */
    public void confirmUserInfo() {
        completeRegistration();
    }

    public int getStep() {
        return step;
    }

    public boolean isDistrictValid() {
        return service().validateDistrict(district);
    }

    /**
     * Sets the final step 8 before handing the stored phone and PIN to the session.
     */
    private void completeRegistration() {
        setStep(8);
        service().completeRegistration(phoneNumber, pinCode);
    }

    public String getPhone() {
        return phoneNumber;
    }

    public String getPinCode() {
        return pinCode;
    }

    public ReadUserProfile getUserProfile() {
        return userProfile;
    }

    public void setUserProfile(ReadUserProfile profile) {
        this.userProfile = profile;
    }

    private boolean isInitialStep() {
        return step == initialStep;
    }

    /**
     * Time of the last step change, in milliseconds since the epoch.
     */
    public long getStepTime() {
        return stepTime;
    }

}
