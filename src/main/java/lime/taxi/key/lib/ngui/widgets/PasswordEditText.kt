/*
 * Single-digit numeric entry cell, styled and sized as a square with equal margins by its init
 * block. updateBackground shows the placeholder drawable only while the cell is empty, so callers
 * must call it again after the text changes.
 */
package lime.taxi.key.lib.ngui.widgets

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.util.AttributeSet
import android.widget.LinearLayout

import android.support.v7.widget.AppCompatEditText
import android.support.v4.content.ContextCompat

import lime.taxi.key.id52.R
import lime.taxi.key.lib.service.Session

class PasswordEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {

    init {
        updateBackground()
        gravity = 17
        includeFontPadding = false
        isCursorVisible = false
        inputType = InputType.TYPE_CLASS_NUMBER
        // The length filter blocks any input beyond one character.
        filters = arrayOf<InputFilter>(InputFilter.LengthFilter(1))
        setTextSize(2, 22.0f)
        setTypeface(typeface, 1)
        setTextColor(ContextCompat.getColor(context, R.color.app_black))
        isClickable = false
        val layoutParams = LinearLayout.LayoutParams(-2, -2)
        // The same pixel value is reused for all four margins.
        val dpToPx = dpToPx(4.0f)
        layoutParams.setMargins(dpToPx, dpToPx, dpToPx, dpToPx)
        layoutParams.width = dpToPx(35.0f)
        // Height copies the width set just above, making a square of 35 dp converted to pixels.
        layoutParams.height = layoutParams.width
        setPadding(0, 0, 0, 0)
        this.layoutParams = layoutParams
    }

    private fun dpToPx(f: Float): Int {
        return Session.getInstance().toPixels(f)
    }

    fun updateBackground() {
        if (TextUtils.isEmpty(text)) {
            background = ContextCompat.getDrawable(context, R.drawable.ic_password_background)
        } else {
            background = null
        }
    }
}
