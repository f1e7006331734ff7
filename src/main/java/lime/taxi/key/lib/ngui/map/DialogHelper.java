/*
 * Shows modal dialogs through the support AlertDialog builder. A message passes through a chain of
 * methods: a string resource is turned into text, a missing title is replaced by the generic error
 * title, and showDialog logs the message as an error before showing it with a single OK button.
 * The cost change dialog is separate: it asks the user to accept a new cost.
 */
package lime.taxi.key.lib.ngui.map;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import lime.taxi.key.id52.R;
import lime.taxi.key.lib.dao.ComposingOrderData;
import lime.taxi.key.lib.service.Session;

public class DialogHelper {

    public static void showMessageRes(Context context, int strResId) {
        String message = context.getString(strResId);
        showMessage(context, message);
    }

    public static void showMessage(Context context, String message) {
        showErrorDialog(context, null, message);
    }

    public static void showErrorDialog(Context context, String title, String message) {
        // Null and empty titles are treated alike, so every message shown through this path has a
        // title.
        if (TextUtils.isEmpty(title)) {
            title = context.getString(R.string.app_error_title);
        }
        showDialog(context,
                title,
                message,
                null);
    }

    public static void showDialog(Context context, String title, String message, DialogInterface.OnDismissListener onDismissListener) {
        // Every dialog shown here is logged at error level, even plain informational messages.
        Session.getInstance().getLogger().logError(message);
        new android.support.v7.app.AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.app_ok, null)
                .setOnDismissListener(onDismissListener)
                .show();
    }

    public static void showCostChangeDialog(Context context, ComposingOrderData composingOrderData, String cost, DialogInterface.OnClickListener listener) {
        // The stored cost-increase time is cleared as soon as the dialog is built, before the user
        // answers. Cancelling does not restore it.
        composingOrderData.cleanLastTimeIncrCost();
        new android.support.v7.app.AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.frmmain_alert_cost_changes_title))
                .setMessage(String.format(context.getString(R.string.frmmain_alert_cost_changes_message), cost))
                .setPositiveButton(context.getString(R.string.frmmain_alert_cost_changes_btn_ok), listener)
                .setNegativeButton(context.getString(R.string.frmmain_alert_cost_changes_btn_cancel), null)
                .show();
    }
}
