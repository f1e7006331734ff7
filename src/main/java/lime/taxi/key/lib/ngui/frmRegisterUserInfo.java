/*
 * Drives the registration screen where the user enters a name and an optional email, prefilled
 * from AuthFlow's user profile. OK or the keyboard's GO action validates both fields and marks
 * errors on their layouts. When both are valid it sends a preferences update built from AuthFlow's
 * phone and PIN plus device settings. A successful update triggers a reload of the preferences.
 * The loaded profile is stored back in AuthFlow, and only then is the host activity notified
 * through UserInfoListener. Network failures show a snackbar, and server rejections show the
 * server's message.
 */
package lime.taxi.key.lib.ngui;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.ngui.map.DialogHelper;
import lime.taxi.key.lib.ngui.map.SnackbarHelper;
import lime.taxi.key.lib.service.Session;
import lime.taxi.key.lib.service.task.AuthFlow;
import lime.taxi.key.lib.service.task.UserPrefsLoadTask;
import lime.taxi.key.lib.service.task.UserPrefsUpdateTask;
import lime.taxi.taxiclient.webAPIv2.ParamReqAuthRec;
import lime.taxi.taxiclient.webAPIv2.ParamReqUpdateUserPrefs;
import lime.taxi.taxiclient.webAPIv2.ParamRespSucces;

public class frmRegisterUserInfo extends BaseFragment {

    @BindView(R.id.edUserName)
    EditText edUserName;
    @BindView(R.id.edEmail)
    EditText edEmail;

    @BindView(R.id.layUserName)
    TextInputLayout layUserName;
    @BindView(R.id.layEmail )
    TextInputLayout layEmail;

    UserInfoListener noopListener =new UserInfoListener() {
        @Override
        public void onUserInfoSaved() {

        }
    };
    UserInfoListener listener=noopListener;
    /**
     * Fetched once when the fragment is created and used for the save request and the
     * email-confirmation flag, while onCreateView reads AuthFlow through getServiceLocator().
     */
    Session serviceLocator=Session.getInstance();

    /**
     * Set in onCreateView and written again in onTaskFinished when the reloaded profile arrives.
     */
    AuthFlow state;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v =inflater.inflate(R.layout.frmregister_userinfo, container, false);

        ButterKnife.bind(this, v);

        state =getServiceLocator().getAuthFlow();

        edUserName.setText(state.getUserProfile().getUserName());
        // Puts the cursor after a prefilled name so typing appends rather than inserts at the
        // start.
        if (!TextUtils.isEmpty(state.getUserProfile().getUserName()))
            edUserName.setSelection(state.getUserProfile().getUserName().length());


        edEmail.setText(state.getUserProfile().getEmail());

        edEmail.setImeOptions(EditorInfo.IME_ACTION_GO);
        edEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_GO) {
                    onBtnOkClick();
                    return true; // consume.
                }
                return false;
            }
        });

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (UserInfoListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener =noopListener;
    }

    @OnClick(R.id.btnOK)
    public void onBtnOkClick(){

        // Errors are cleared first because the checks below use getError() as the record of this
        // pass's validity.
        layUserName.setError(null);
        layEmail.setError(null);

        String userName=edUserName.getText().toString().trim();
        String email=edEmail.getText().toString().trim();

        // user name
        if (TextUtils.isEmpty(userName)) {
            edUserName.setFocusableInTouchMode(true);
            edUserName.requestFocus();
            edUserName.setSelection(edUserName.getText().toString().length());
            layUserName.setError(getString(R.string.frmregister_userinfo_incorrectusername));
        }

        // email
        if (!isValidEmail(email)) {
            // Only takes focus when the name is valid, so with both fields wrong the name field
            // keeps focus and both show errors.
            if (layUserName.getError()==null) {
                edEmail.setFocusableInTouchMode(true);
                edEmail.requestFocus();
                edEmail.setSelection(edEmail.getText().toString().length());
            }

            layEmail.setError(getString(R.string.frmregister_userinfo_incorrectemail));
        }

        // Both layouts still having null errors is the only path that sends a request.
        if (layUserName.getError()==null
                && layEmail.getError()==null) {
            // save data
            AuthFlow state = serviceLocator.getAuthFlow();

            lime.taxi.taxiclient.webAPIv2.ParamReqAuthRec p = new ParamReqAuthRec(
                    state.getPhone(),
                    state.getPinCode(),
                    serviceLocator.getSettings().getCurrentConfig().getDistrictInfo().getIdx(),
                    serviceLocator.getSettings().getDeviceid(),
                    serviceLocator.getSettings().getDeviceModel(),
                    serviceLocator.getSettings().getOsVersion(),
                    serviceLocator.getSettings().getAppVersion()
            );
            ParamReqUpdateUserPrefs param = new ParamReqUpdateUserPrefs(p);
            param.getUserPreferencesMap().put("user_name", userName);
            param.getUserPreferencesMap().put("email", email);
            // Results come back through onTaskFinished, which chains the reload.
            runTask(new UserPrefsUpdateTask(param));
        }
    }

    @Override
    protected void onTaskFinished(int task_id, Runnable task) {
        if (task instanceof UserPrefsUpdateTask) {
            UserPrefsUpdateTask t=(UserPrefsUpdateTask) task;
            ParamRespSucces r=t.response;

            if (r==null) {
                // no network/network error
                SnackbarHelper.showErrorResId(getView(), R.string.app_error_common);
            } else if (!r.isSuccess()) {
                // error
                DialogHelper.showMessage(getActivity(), r.getMsg());
            } else {
                // Reuses the same auth record as the update, so the reload reads back the
                // preferences just written.
                runTask(new UserPrefsLoadTask(t.request.getAuthrec()));
            }
        }


        if (task instanceof UserPrefsLoadTask) {
            UserPrefsLoadTask t=(UserPrefsLoadTask) task;
            // A missing result or missing profile counts as a network failure, and the listener is
            // not notified.
            if (t.prefs==null || t.prefs.getUserProfile()==null) {
                // no network/network error
                SnackbarHelper.showErrorResId(getView(), R.string.app_error_common);
            } else {
                state.setUserProfile(t.prefs.getUserProfile());
                // The flag is only ever set true here, never cleared.
                if (state.getUserProfile().isNeedEmailConfirm()) {
                    serviceLocator.getSettings().setNeedShowDialogConfirmEmail(true);
                }
                listener.onUserInfoSaved();
                hideKeyboard(getView());
            }
        }


        // The base class still gets every finished task, including ones handled above.
        super.onTaskFinished(task_id, task);
    }

    private boolean isValidEmail(String email) {
        // An empty email is accepted, making the field optional; only non-empty text must match
        // the email pattern.
        if (TextUtils.isEmpty(email))
            return true;

        if (!TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches())
            return true;
        return false;
    }


    public interface UserInfoListener{
        void onUserInfoSaved();
    }

    @Override
    public void onResume() {
        // Posting with a 100 ms delay gives the field time to be attached and focusable before the
        // keyboard is requested.
        edUserName.postDelayed(new Runnable() {
            @Override
            public void run() {
                showKeyboard(edUserName);
            }
        }, 100);
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard when leaving, since onResume forces it open.
        hideKeyboard(edUserName);
    }
}
