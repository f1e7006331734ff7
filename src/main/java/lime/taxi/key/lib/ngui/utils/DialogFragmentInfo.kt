/*
 * Builds an AlertDialog from the arguments Bundle keys that AlertUtils.createDialog writes, then
 * forwards button clicks to the actions in positiveButton and negativeButton. The positive button
 * is always present and falls back to the app_ok label. The negative button appears only when a
 * label was given.
 */
package lime.taxi.key.lib.ngui.utils

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v4.app.DialogFragment
import lime.taxi.key.id52.R

class DialogFragmentInfo : DialogFragment() {

    var positiveButton: DialogBtnData? = null
    var negativeButton: DialogBtnData? = null

    private fun onPositiveClick(di: DialogInterface, i: Int) {
        positiveButton?.action?.invoke()
    }

    private fun onNegativeClick(di: DialogInterface, i: Int) {
        negativeButton?.action?.invoke()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Without arguments the fragment cannot build its dialog and throws.
        val args = arguments ?: throw IllegalArgumentException("no valid arguments found")
        val title = args.getString("title")
        val message = args.getCharSequence("message")
        val positiveTxt = args.getString("positive_btn_name") ?: context?.getString(R.string.app_ok)
        val negativeTxt = args.getString("negative_btn_name")

        val alertDialog = AlertDialog.Builder(requireContext())
        alertDialog.setTitle(title)
        alertDialog.setMessage(message)

        alertDialog.setPositiveButton(positiveTxt) { di, i ->
            onPositiveClick(di, i)
        }
        if (negativeTxt != null) {
            alertDialog.setNegativeButton(negativeTxt) { di, i ->
                onNegativeClick(di, i)
            }
        }
        return alertDialog.show()
    }
}
