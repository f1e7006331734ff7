/*
 * Dialog that edits the comment of the order being composed in the session. On view creation the
 * field is filled from the session's composing order data with the cursor at the end. The IME Done
 * action, the hardware Enter key and the OK button all end in saveComment, which writes the
 * trimmed text back and dismisses. The keyboard is shown on resume and hidden on pause, so it
 * follows the dialog's visibility.
 */
package lime.taxi.key.lib.ngui

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import butterknife.ButterKnife
import lime.taxi.key.id52.R
import lime.taxi.key.lib.LibResources.ViewIds
import lime.taxi.key.lib.ngui.widgets.CustomEditTextWidget
import lime.taxi.key.lib.service.Session

class OrderCommentFragment : KeyboardDialogFragment() {
    private val session = Session.getInstance()

    companion object {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val ret = inflater.inflate(R.layout.frmordercomment, container, false)
        ButterKnife.bind(this, ret)
        return ret
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Resize mode makes the dialog shrink above the soft keyboard rather than being covered by
        // it.
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        view!!.findViewById<CustomEditTextWidget>(ViewIds.edComment).keyboardParent = this
        view!!.findViewById<CustomEditTextWidget>(ViewIds.edComment).setText(session.appState.COMPOSINGORDER.composingOrderData.comment)
        // Puts the cursor after the existing comment, or at 0 when the text is null.
        view!!.findViewById<CustomEditTextWidget>(ViewIds.edComment).setSelection(view!!.findViewById<CustomEditTextWidget>(ViewIds.edComment).text?.length ?: 0)
        view!!.findViewById<CustomEditTextWidget>(ViewIds.edComment).setImeOptions(EditorInfo.IME_ACTION_DONE)
        view!!.findViewById<CustomEditTextWidget>(ViewIds.edComment).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                saveComment()
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }
        view!!.findViewById<CustomEditTextWidget>(ViewIds.edComment).setOnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                // Saves on key-down and consumes the key-up as well, so Enter never inserts a
                // newline and the release does not save a second time.
                if (event.action != KeyEvent.ACTION_UP) saveComment()
                return@setOnKeyListener true
            }
            return@setOnKeyListener false
        }

        view!!.findViewById<Button>(ViewIds.btnOK).setOnClickListener {
            saveComment()
        }
    }

    override fun onResume() {
        super.onResume()
        // show the keyboard once the field has been laid out
        view!!.findViewById<CustomEditTextWidget>(ViewIds.edComment).post {
            showKeyboard(view!!.findViewById<CustomEditTextWidget>(ViewIds.edComment))
        }
    }

    override fun onPause() {
        super.onPause()
        hideKeyboard(view!!.findViewById<CustomEditTextWidget>(ViewIds.edComment))
    }

    private fun saveComment() {
        val composingOrderData = session.appState.COMPOSINGORDER.composingOrderData
        // The text is trimmed before storing, so input made only of spaces is saved as an empty
        // comment.
        composingOrderData.comment = view!!.findViewById<CustomEditTextWidget>(ViewIds.edComment).text.toString().trim()
        dismiss()
    }

}
