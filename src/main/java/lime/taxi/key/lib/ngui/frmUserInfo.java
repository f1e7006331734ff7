/*
 * Lets the user edit their name and email, and shows their phone number read-only. OK, or the
 * keyboard's Go action on the email field, validates both fields and sends a UserPrefsUpdateTask.
 * onTaskDone chains the results: a successful update starts a UserPrefsLoadTask, and a successful
 * load stores the returned profile in settings and closes the activity. Tapping the phone opens a
 * confirmation whose positive button calls selectDistrict on the session. Views and click handlers
 * are wired by frmUserInfo_ViewBinding through ButterKnife.
 */
package lime.taxi.key.lib.ngui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.dao.UserInfo;
import lime.taxi.key.lib.ngui.map.DialogHelper;
import lime.taxi.key.lib.ngui.map.SnackbarHelper;
import lime.taxi.key.lib.service.Session;
import lime.taxi.key.lib.service.task.UserPrefsLoadTask;
import lime.taxi.key.lib.service.task.UserPrefsUpdateTask;
import lime.taxi.key.lib.utils.PhoneFormatter;
import lime.taxi.taxiclient.webAPIv2.ParamReqUpdateUserPrefs;
import lime.taxi.taxiclient.webAPIv2.ParamRespSucces;

public class frmUserInfo extends BaseActivity {

    @BindView(R.id.layUserName) TextInputLayout layUserName;
    @BindView(R.id.edUserName) EditText edUserName;
    @BindView(R.id.layEmail) TextInputLayout layEmail;
    @BindView(R.id.edEmail) EditText edEmail;
    @BindView(R.id.tvPhone) TextView tvPhone;

    UserInfo userInfo;

    Session session = Session.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.frmuserinfo);

        // Must follow setContentView, because the bound views are looked up in the content just
        // set.
        ButterKnife.bind(this, this);

        userInfo = session.getSettings().getUserInfo();

        tvPhone.setText(PhoneFormatter.format(userInfo.getPhone()));

        edUserName.setText(userInfo.getUserProfile().getUserName());
        // The cursor goes to the end of the name only when a name exists, since an empty or null
        // name has no length to select.
        if(!TextUtils.isEmpty(userInfo.getUserProfile().getUserName())) {
            edUserName.setSelection(userInfo.getUserProfile().getUserName().length());
        }

        edEmail.setText(userInfo.getUserProfile().getEmail());

        edEmail.setImeOptions(EditorInfo.IME_ACTION_GO);
        // The Go key on the email field submits exactly as the OK button does; other editor
        // actions fall through to default handling.
        edEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    onBtnOkClick();
                    return true;
                }
                return false;
            }
        });

    }

    @OnClick(R.id.btnOK)
    public void onBtnOkClick() {
        // Errors are cleared first, so the getError checks below reflect only this attempt.
        layUserName.setError(null);
        layEmail.setError(null);

        String userName = edUserName.getText().toString().trim();
        String email = edEmail.getText().toString().trim();

        if (TextUtils.isEmpty(userName)) {
            edUserName.setFocusableInTouchMode(true);
            edUserName.requestFocus();
            edUserName.setSelection(edUserName.getText().toString().length());
            layUserName.setError(getString(R.string.frmregister_userinfo_incorrectusername));
        }
        if (!isValidEmail(email)) {
            // Focus moves to the email field only when the name passed, so focus lands on the
            // first invalid field.
            if (layUserName.getError() == null) {
                edEmail.setFocusableInTouchMode(true);
                edEmail.requestFocus();
                edEmail.setSelection(edEmail.getText().toString().length());
            }
            layEmail.setError(getString(R.string.frmregister_userinfo_incorrectemail));
        }
        // The request is sent only when both fields are valid, with the trimmed values under the
        // keys user_name and email.
        if (layUserName.getError() == null && layEmail.getError() == null) {
            ParamReqUpdateUserPrefs prefs = new ParamReqUpdateUserPrefs(session.getSettings().getAuthRec());
            prefs.getUserPreferencesMap().put("user_name", userName);
            prefs.getUserPreferencesMap().put("email", email);
            runInBackground(new UserPrefsUpdateTask(prefs));
        }
    }

    @OnClick(R.id.tvPhone)
    public void onClickPhone() {

        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.frmuserinfo_dialog_exit_confirm_title))
                .setMessage(R.string.frmuserinfo_dialog_exit_confirm)
                .setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton((R.string.frmprefs_button_exit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming calls selectDistrict with the district of the current config.
                        // Cancel only dismisses the dialog.
                        Session.getInstance().selectDistrict(getService().getSettings().getCurrentConfig().getDistrictInfo());
                    }
                })
                .show();
    }

    @Override
    protected void onTaskDone(int result, Runnable task) {
        if (task instanceof UserPrefsUpdateTask) {
            ParamRespSucces success = ((UserPrefsUpdateTask) task).response;
            // A null response shows a generic error snackbar, and a failed one shows the server's
            // message in a dialog. The activity stays open in both cases.
            if (success == null) {
                SnackbarHelper.showErrorResId(tvPhone, R.string.app_error_common);
            } else if (!success.isSuccess()) {
                DialogHelper.showMessage(this, success.getMsg());
            } else {
                // ТОЛЬКО ЕСЛИ УСПЕХ
                runInBackground(new UserPrefsLoadTask(session.getSettings().getAuthRec()));
            }
        }

        if (task instanceof UserPrefsLoadTask) {
            UserPrefsLoadTask lpt = (UserPrefsLoadTask) task;

            // A missing result or profile shows the generic error and keeps the activity open, so
            // the user can retry.
            if (lpt.prefs == null || lpt.prefs.getUserProfile() == null) {
                SnackbarHelper.showErrorResId(tvPhone, R.string.app_error_common);
            } else {

                userInfo.setUserProfile(lpt.prefs.getUserProfile());

                getService().getSettings().setAndSaveUserInfo(userInfo);

                // The email confirmation flag is only ever set to true here, never cleared.
                if (userInfo.getUserProfile().isNeedEmailConfirm()) {
                    session.getSettings().setNeedShowDialogConfirmEmail(true);
                }

                finish();
            }
        }
        // The base class gets every finished task, after the handling above.
        super.onTaskDone(result, task);
    }

    /**
     * An empty email counts as valid, so email is optional. Because the caller trims first, an
     * input of only spaces also passes. A non-empty address must match Android's EMAIL_ADDRESS
     * pattern.
     */
    private boolean isValidEmail(String email) {
        return (TextUtils.isEmpty(email) ||
                ((!TextUtils.isEmpty(email)
                        && android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches())));
    }

    @Override
    public void onResume() {
        // Showing the keyboard is posted 100 ms later on the name field rather than done right
        // away.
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
        hideKeyboard(edUserName);
    }
}
