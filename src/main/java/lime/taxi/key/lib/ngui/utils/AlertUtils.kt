/*
 * Builds the app's alert and confirm dialogs. showAlert logs the message as an error, then builds
 * and shows a support AlertDialog at once. The other factories all end in createDialog, which
 * returns an unshown DialogFragmentInfo. Its title, message and button labels travel in the
 * arguments Bundle, and its button actions sit in fields. Their strings come from the
 * ClientApplication instance, so they need no Context.
 */
package lime.taxi.key.lib.ngui.utils

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.support.v7.app.AlertDialog
import android.support.v4.app.DialogFragment
import lime.taxi.key.id52.R
import lime.taxi.key.lib.dao.ComposingOrderData
import lime.taxi.key.lib.ngui.ClientApplication
import lime.taxi.key.lib.service.Session

object AlertUtils {
    @JvmStatic
    fun showAlert(context: Context?, title: String?, message: String?, listener: DialogInterface.OnDismissListener?): AlertDialog {
        // Both message and context must be non-null despite their types; otherwise !! throws
        // before any dialog exists.
        Session.getInstance().logger.logError(message!!)

        val alertDialog = AlertDialog.Builder(context!!)
        alertDialog.setTitle(title)
        alertDialog.setMessage(message)

        alertDialog.setPositiveButton(R.string.app_ok, null)
        // Called for every way the dialog closes, including the OK button, which has no click
        // listener.
        alertDialog.setOnDismissListener(listener)

        return alertDialog.show()
    }

    @JvmStatic
    fun createErrorDialog(title: String?, message: CharSequence?): DialogFragment {
        // A null or empty title falls back to the generic error title.
        return createDialog(if (
            TextUtils.isEmpty(title))
                ClientApplication.getInstance().getString(R.string.app_error_title)
        else title, message, null, null)
    }

    @JvmStatic
    fun createAlert(message: String?): DialogFragment {
        return createErrorDialog(null, message)
    }

    @JvmStatic
    fun createAlertFromResource(messageResId: Int): DialogFragment {
        val message = ClientApplication.getInstance().getString(messageResId)
        return createAlert(message)
    }

    @JvmStatic
    fun createConfirmDialog(titleResId: Int, messageResId: Int, positive: DialogBtnData?, negative: DialogBtnData?): DialogFragment {
        val app = ClientApplication.getInstance()
        return createDialog(app.getString(titleResId),
                            app.getString(messageResId),
                            positive,
                            negative)
    }

    @JvmStatic
    fun createDialog(title: String?,
                     message: CharSequence?,
                     positiveBtn: DialogBtnData?,
                     negativeBtn: DialogBtnData?
    ): DialogFragment {
        // Only the Bundle is restored when the system recreates the fragment; the action lambdas
        // are plain fields and are not.
        return DialogFragmentInfo().also {
            val args = Bundle().apply {
                putString("title", title)
                putCharSequence("message", message)
                putString("positive_btn_name", positiveBtn?.name)
                putString("negative_btn_name", negativeBtn?.name)
            }
            it.arguments = args
            it.positiveButton = positiveBtn
            it.negativeButton = negativeBtn
        }
    }

    fun createCostChangeDialog(orderData: ComposingOrderData, diffStr: String?, action: () -> Unit): DialogFragment {
        // Clears the last cost increase as soon as the dialog is built, whichever button the user
        // later picks.
        orderData.cleanLastTimeIncrCost()

        val app = ClientApplication.getInstance()
        return createDialog(
            app.getString(R.string.frmmain_alert_cost_changes_title),
            String.format(app.getString(R.string.frmmain_alert_cost_changes_message), diffStr),
            DialogBtnData(app.getString(R.string.frmmain_alert_cost_changes_btn_ok), action),
            DialogBtnData(app.getString(R.string.frmmain_alert_cost_changes_btn_cancel), null)
        )
    }
}
