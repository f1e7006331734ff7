/*
 * Asks the user to confirm removing features in the composing order that the current cost estimate
 * does not know. It reads the composing order and the estimate snapshot from the Session's app
 * state, lists the unknown feature names in the message together with the estimate's option name,
 * and on confirmation calls removeUnknownFeaturesSaved and reports back through ClickRemove. The
 * caller sets the listener and the removeAllowed flag before showing the dialog; the flag is only
 * passed through to onRemove.
 */
package lime.taxi.key.lib.ngui

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle

import android.support.v7.app.AlertDialog
import android.support.v4.app.DialogFragment

import lime.taxi.key.id52.R
import lime.taxi.key.lib.dao.ComposingOrderData
import lime.taxi.key.lib.service.Session
import lime.taxi.taxiclient.webAPIv2.EstimCostInfo

class DialogFragmentUnknownFeatures : DialogFragment() {

    /**
     * Is not read by the dialog itself, only forwarded to the listener on confirmation.
     */
    private var removeAllowed: Boolean = false

    interface ClickRemove {
        fun onRemove(allowed : Boolean)
    }

    private var removeListener: ClickRemove? = null

    fun setRemoveListener(remove: ClickRemove?) {
        removeListener = remove
    }

    fun getRemoveListener(): ClickRemove? = removeListener

    fun setRemoveAllowed(allowed: Boolean) {
        removeAllowed = allowed
    }

    fun isRemoveAllowed(): Boolean = removeAllowed

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val orderData = Session.getInstance().appState.COMPOSINGORDER.composingOrderData
        val estimCost = Session.getInstance().appState.COMPOSINGORDER.estimCostInfoSnapshot

        // A null estimate passes a null feature list into the lookup.
        val list = orderData.getUnknownFeaturesList(estimCost?.featureInfoList)

        val builder = StringBuilder()

        // Each name is formatted through the item string, with ", " between items; an empty list
        // gives an empty text.
        list.forEach {
            builder.append(
                getString(
                    R.string.dialog_unknown_features_features_item,
                    it.name
                )
            )

            if (it != list.last()) {
                builder.append(", ")
            }
        }

        val dialog = AlertDialog.Builder(requireContext())

        with(dialog)
        {
            setTitle(R.string.dialog_unknown_features_title)

            // The estimate's option name fills the second slot, or "" when there is no estimate.
            setMessage(
                getString(
                    R.string.dialog_unknown_features_message,
                    builder,
                    estimCost?.optionname ?: ""
                )
            )

            setPositiveButton(R.string.dialog_unknown_features_btn_ok) { di, i ->
                onConfirmRemove(orderData, estimCost, this@DialogFragmentUnknownFeatures, di, i)
            }

            setNegativeButton(R.string.app_cancel) { di, i ->
                onCancelClick(di, i)
            }
        }

        return dialog.create()
    }

    companion object {

        /**
         * Kept static and given the fragment explicitly, so it works only through the arguments
         * passed in.
         */
        private fun onConfirmRemove(
            orderData: ComposingOrderData,
            estimCost: EstimCostInfo?,
            fragment: DialogFragmentUnknownFeatures,
            _1: DialogInterface?,
            _2: Int
        ) {

            // A missing estimate passes an empty list, then the listener, if any, gets the
            // removeAllowed flag.
            orderData.removeUnknownFeaturesSaved(estimCost?.featureInfoList ?: emptyList())
            fragment.getRemoveListener()?.onRemove(fragment.isRemoveAllowed())
        }

        /**
         * Does nothing here, so cancel only closes the dialog.
         */
        private fun onCancelClick(_1: DialogInterface?, _2: Int) {
        }
    }
}
