/*
 * An edit text that, on the back key, hides the keyboard and dismisses its KeyboardDialogFragment
 * before the input method handles the key.
 */
package lime.taxi.key.lib.ngui.widgets

import android.content.Context
import android.support.v7.widget.AppCompatEditText
import android.util.AttributeSet
import android.view.KeyEvent
import lime.taxi.key.lib.ngui.KeyboardDialogFragment

class CustomEditTextWidget(context: Context, attrs: AttributeSet): AppCompatEditText(context, attrs) {
    lateinit var keyboardParent: KeyboardDialogFragment


    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            keyboardParent.hideKeyboard(this)
            keyboardParent.dismissAfterHide()
        }
        // Returning false lets normal back handling continue; keyboardParent must be set before
        // any back key arrives.
        return false
    }
}
