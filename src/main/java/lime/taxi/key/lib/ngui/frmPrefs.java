/*
 * Settings screen fragment showing the phone number, user name, email with its confirmation state,
 * selected district and app version. It reads everything from the shared Settings. onCreateView
 * starts a UserPrefsLoadTask, and when it finishes, onTaskFinished stores the loaded profile and
 * redraws through refreshProfile. refreshProfile also runs on every onResume, so changes made in
 * the district or user-info screens are shown when the user comes back. Exit, edit, district and
 * back clicks come in through ButterKnife bindings.
 */
package lime.taxi.key.lib.ngui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.dao.Settings;
import lime.taxi.key.lib.service.Session;
import lime.taxi.key.lib.service.task.UserPrefsLoadTask;
import lime.taxi.key.lib.utils.PhoneFormatter;

public class frmPrefs extends BaseFragment {

    @BindView(R.id.tvPhone)
    TextView tvPhone;
    @BindView(R.id.tvUserName)
    TextView tvUserName;
    @BindView(R.id.tvEmail)
    TextView tvEmail;
    @BindView(R.id.tvEmailConfirm)
    TextView tvEmailConfirm;
    @BindView(R.id.llEmailInfo)
    LinearLayout llEmailInfo;
    @BindView(R.id.liPrefDistrict)
    ListItemWidget edtDistrict;
    @BindView(R.id.tvVersion)
    TextView tvVersion;
    @BindView(R.id.tvTitle)
    TextView tvTitle;

    /**
     * Shared settings from the Session singleton; it supplies the user info, the config and the
     * flag for the email-confirm dialog.
     */
    private Settings settings;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frmprefs, container, false);
        ButterKnife.bind(this, v);

        // Must be set here, because refreshProfile and onResume read it on every resume.
        settings = Session.getInstance().getSettings();

        // Version text is set only when the view is created.
        tvVersion.setText(settings.getAppVersion());

        // Title comes from getTitle.
        tvTitle.setText(getTitle());

        // Загружаю имя пользователя и тд
        enqueueTask(new UserPrefsLoadTask(settings.getAuthRec()));

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The profile is redrawn from settings before the dialog check below.
        refreshProfile();

        // Покажу диалог
        if (!TextUtils.isEmpty(settings.getUserInfo().getUserProfile().getEmail()) && settings.isNeedShowDialogConfirmEmail()) {
            showConfirmEmailDialog();
            settings.setNeedShowDialogConfirmEmail(false);
        }
    }

    private void refreshProfile() {
        // The phone number is shown in the format PhoneFormatter produces.
        tvPhone.setText(PhoneFormatter.format(settings.getUserInfo().getPhone()));

        // With no user name, a "not specified" string is shown.
        if (TextUtils.isEmpty(settings.getUserInfo().getUserProfile().getUserName())) {
            tvUserName.setText(R.string.frmprefs_username_not_specified);
        } else {
            tvUserName.setText(settings.getUserInfo().getUserProfile().getUserName());
        }

        if (TextUtils.isEmpty(settings.getUserInfo().getUserProfile().getEmail())) {
            // INVISIBLE keeps the email line's space in the layout. The confirm label is removed
            // entirely, and tapping the row does nothing.
            tvEmail.setVisibility(View.INVISIBLE);
            llEmailInfo.setOnClickListener(null);
            tvEmailConfirm.setVisibility(View.GONE);
        } else {
            tvEmail.setVisibility(View.VISIBLE);
            tvEmail.setText(settings.getUserInfo().getUserProfile().getEmail());

            // Only an unconfirmed email shows the confirm label and makes the row open the
            // confirmation dialog; otherwise both are reset, so a stale listener cannot remain.
            if(settings.getUserInfo().getUserProfile().isNeedEmailConfirm()) {
                tvEmailConfirm.setVisibility(View.VISIBLE);
                llEmailInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showConfirmEmailDialog();
                    }
                });
            }
            else {
                llEmailInfo.setOnClickListener(null);
                tvEmailConfirm.setVisibility(View.GONE);
            }
        }
        // The district row shows the name of the current config's district.
        edtDistrict.setFirstLine(settings.getCurrentConfig().getDistrictInfo().getName());
    }

    @OnClick(R.id.liPrefDistrict)
    public void onClickPrefDistrict() {
        startActivity(new Intent(getContext(), frmDistrict.class));
    }

    @OnClick(R.id.btnExit)
    public void onBtnExitClick() {
        // The confirm dialog's positive button, labelled cancel, only dismisses it. The negative
        // button, labelled exit, exits by re-selecting the current district through the session.
        new android.support.v7.app.AlertDialog.Builder(getContext())
                .setTitle(getActivity().getString(R.string.frmprefs_dialog_exit_confirm_title))
                .setMessage(R.string.frmprefs_dialog_exit_confirm)
                .setPositiveButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.frmprefs_button_exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Session.getInstance().selectDistrict(settings.getCurrentConfig().getDistrictInfo());
                    }
                })
                .show();
    }

    @OnClick(R.id.btnEdit)
    public void onBtnEditClick() {
        startActivity(new Intent(getContext(), frmUserInfo.class));
    }

    /**
     * Only a loaded profile that is not null replaces the stored one and is saved. If prefs or
     * profile are null, the current data stays as it is. The superclass is called for every task.
     */
    @Override
    protected void onTaskFinished(int code, Runnable pTask) {
        if(pTask instanceof  UserPrefsLoadTask) {
            UserPrefsLoadTask lpt = (UserPrefsLoadTask)pTask;
            if(lpt.prefs != null && lpt.prefs.getUserProfile() != null) {
                getServiceLocator().getSettings().getUserInfo().setUserProfile(lpt.prefs.getUserProfile());
                getServiceLocator().getSettings().setAndSaveUserInfo(getServiceLocator().getSettings().getUserInfo());
                refreshProfile();
            }
        }
        super.onTaskFinished(code, pTask);
    }

    /**
     * Also used by onCreateView for the header text.
     */
    public String getTitle() {
        return getString(R.string.frmprefs_title);
    }

    private void showConfirmEmailDialog() {
        // The email is wrapped in an anchor tag so Html.fromHtml styles it as a link inside the
        // formatted message; the OK button just closes the dialog.
        new android.support.v7.app.AlertDialog.Builder(getContext())
                .setTitle(R.string.frmuserinfo_dialog_email_need_confirm_title)
                .setMessage(Html.fromHtml(String.format(getString(R.string.frmuserinfo_dialog_email_need_confirm), " <a href=\"\">" + getServiceLocator().getSettings().getUserInfo().getUserProfile().getEmail() + "</a>")))
                .setPositiveButton(R.string.app_ok, null)
                .show();
    }

    @OnClick(R.id.llBack)
    public void onClickBack() {
        // Back pops the fragment back stack instead of finishing the activity.
        popBackStack();
    }
}
