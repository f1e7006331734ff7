/*
 * Decides from the Session's current config and the order being composed whether bonuses may pay
 * for the order, and shows a dialog with a switch for that choice. isBonusPayAvailable sets the
 * switch state, and showBonusDialog writes the switch back to the order only when the positive
 * button is pressed. onBonusClicked is the entry point: it does nothing when bonuses are off in
 * the config, otherwise it opens either the invite-friends screen or the dialog.
 */
package lime.taxi.key.lib.ngui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.dao.ComposingOrderData;
import lime.taxi.key.lib.format.DisplayFormats;
import lime.taxi.key.lib.service.Session;
import lime.taxi.taxiclient.webAPIv2.BonusInfo;
import lime.taxi.taxiclient.webAPIv2.ParamRespConfig;

public class BonusDialogs {

	/**
	 * Switch state: when bonus pay is unavailable it is off and disabled; when it is available and
	 * the config requires it, it is on and disabled; otherwise it shows the order's current choice
	 * and stays editable.
	 */
	public static void showBonusDialog(final Context context, final DialogInterface.OnClickListener listener) {
		View content = View.inflate(context, R.layout.frmusebonusdialog, null);
		Session service = Session.getInstance();
		ParamRespConfig config = service.getSettings().getCurrentConfig();
		ComposingOrderData data = service.getAppState().COMPOSINGORDER.getComposingOrderData();
		BonusInfo info = null;
		if (data.getEstimCostInfo() != null && data.getEstimCostInfo().getBonusInfo() != null) {
			info = data.getEstimCostInfo().getBonusInfo();
		}
		double bonuses = config.getClientInfo().getBonusSum();
		boolean enabled = true;
		boolean checked = data.getWithbonus();
		if (!isBonusPayAvailable()) {
			// Bonus pay not available, uncheck and disable
			enabled = false;
			checked = false;
		}
		// Checking availability again keeps this case apart from the one above, so "required"
		// never turns on a switch that is unavailable.
		if (isBonusPayAvailable() && config.isRequiredBonusPay()) {
			// Bonus pay is available, but forced to use: check and disable
			enabled = false;
			checked = true;
		}
		final SwitchCompat switchBonus = (SwitchCompat) content.findViewById(R.id.swUseBonus);
		switchBonus.setChecked(checked);
		switchBonus.setEnabled(enabled);
		// The error text is appended to the pay info. Without bonus info the message is the common
		// error text with nothing appended.
		String bonusPayErrorMsg = info != null ? (info.getBonusPayErrorMsg() != null ? info.getBonusPayErrorMsg() : "") : "";
		String message = (info != null ? info.getBonusPayInfo() : context.getString(R.string.app_error_common)) + bonusPayErrorMsg;
		DisplayFormats fmt = Session.getInstance().getSettings().getFormatters();

		final ComposingOrderData order = data;

		// The title shows the client's bonus balance formatted by the session formatters.
		new AlertDialog.Builder(context).setTitle(context.getString(R.string.bonus_info_title, fmt.formatter.formatOne(bonuses)))
				.setMessage(message)
				.setPositiveButton(R.string.app_continue, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// The choice is stored only on Continue; closing the dialog any other way
						// leaves the order's bonus flag unchanged.
						order.setWithbonus(switchBonus.isChecked());
						if (listener != null) {
							listener.onClick(dialog, which);
						}
					}
				})
				.setView(content)
				.show();
	}

	public static boolean isBonusPayAvailable() {
		Session service = Session.getInstance();
		ParamRespConfig config = service.getSettings().getCurrentConfig();
		ComposingOrderData data = service.getAppState().COMPOSINGORDER.getComposingOrderData();
		BonusInfo info = null;
		if (data.getEstimCostInfo() != null && data.getEstimCostInfo().getBonusInfo() != null) {
			info = data.getEstimCostInfo().getBonusInfo();
		}
		double bonuses = config.getClientInfo().getBonusSum();
		// Every condition must hold. A balance of 0.01 or less counts as none, so a balance of
		// 0.005 makes this false.
		return config.isBonusEnabled() && !data.getWithdogovor() && info != null && info.getBonusPayEnabled() && bonuses > 0.01;
	}

	public static void onBonusClicked(final Context context) {
		Session service = Session.getInstance();
		ParamRespConfig config = service.getSettings().getCurrentConfig();
		if (!config.isBonusEnabled()) {
			return;
		}
		double bonuses = config.getClientInfo().getBonusSum();
		// The invite screen opens only when the config has a bonus info ref and the balance is at
		// most 0.01. A zero balance with no ref still opens the dialog.
		if (config.getBonusInfoRef() != null && bonuses <= 0.01) {
			// No bonuses, forward to Invite Friends screen
			context.startActivity(new Intent(context, frmInviteFriends.class));
		} else {
			// Otherwise show bonus dialog
			showBonusDialog(context, null);
		}
	}

}
