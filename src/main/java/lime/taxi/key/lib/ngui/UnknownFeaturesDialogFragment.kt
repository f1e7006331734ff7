/*
 * Confirmation dialog listing the features saved in the composing order that the current cost
 * estimate does not know about. OK removes those saved features and then notifies the listener.
 * Cancel does nothing.
 */
package lime.taxi.key.lib.ngui

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import lime.taxi.key.id52.R
import lime.taxi.key.lib.service.Session
import lime.taxi.taxiclient.webAPIv2.FeatureInfo

class UnknownFeaturesDialogFragment : DialogFragment() {
    /**
     * Passed unchanged to the listener on OK; nothing in this class sets it.
     */
    var confirmed = false
    var listener: OnConfirmListener? = null

    interface OnConfirmListener {
        fun onConfirmed(confirmed: Boolean)
    }

    private object NoOpClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {}
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val con = Session.getInstance()
        val composingOrderData = con.appState.COMPOSINGORDER
        val composingOrder = composingOrderData.composingOrderData
        val estimCostInfo = composingOrderData.estimCostInfoSnapshot
        // A null estimate snapshot passes a null list to getUnknownFeaturesList.
        val unknownFeatures: List<FeatureInfo?> = composingOrder.getUnknownFeaturesList(estimCostInfo?.featureInfoList)

        val sb = StringBuilder()
        for (feature in unknownFeatures) {
            sb.append(getString(R.string.dialog_unknown_features_features_item, feature!!.name))
            // Appends a comma after each name except the last, giving a list such as "A, B, C".
            if (feature != unknownFeatures.last()) {
                sb.append(", ")
            }
        }
        return AlertDialog.Builder(context!!)
                .setTitle(R.string.dialog_unknown_features_title)
                .setMessage(getString(R.string.dialog_unknown_features_message, sb, estimCostInfo?.optionname))
                .setPositiveButton(R.string.dialog_unknown_features_btn_ok) { dialog, which ->

                    val con = Session.getInstance()
                    val composingOrderData = con.appState.COMPOSINGORDER
                    val composingOrder = composingOrderData.composingOrderData
                    // Reads the session state again when the button is clicked instead of reusing
                    // the values captured when the dialog was built.
                    val estimCostInfo = composingOrderData.estimCostInfoSnapshot!!

                    composingOrder.removeUnknownFeaturesSaved(estimCostInfo.featureInfoList)
                    listener?.onConfirmed(confirmed)
                }
                .setNegativeButton(R.string.app_cancel, NoOpClickListener)
                .create()
    }

}
