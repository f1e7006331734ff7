/*
 * Shows a labelled button that can cover itself with a wait overlay. The label is read from the
 * ButtonWaiting styleable at construction. setWaitMode toggles the overlay and the text colour,
 * and isWaitModeActive reads the overlay's visibility back.
 */
package lime.taxi.key.lib.ngui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.support.v4.content.ContextCompat
import kotlinx.android.synthetic.main.button_waiting.view.*
import lime.taxi.key.id52.R
import lime.taxi.key.lib.ngui.utils.debounce.setDebouncedClickListener

class ButtonWaiting : FrameLayout {
    public constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, 0) {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.button_waiting, this)

        context.obtainStyledAttributes(attrs, R.styleable.ButtonWaiting, 0, 0).also {
            // The typed array is recycled in finally, so it is released even if reading the label
            // throws. Index 0 is the first attribute of the styleable.
            try {
                btnOk.text = it.getString(0)
            } finally {
                it.recycle()
            }
        }
        clipChildren = false
    }

    val isWaitModeActive: Boolean
        get() = if (waitOverlay.visibility == View.VISIBLE) true else false

    fun <T> setBtnClickListener(click: () -> T) {
        btnOk.setDebouncedClickListener { click() }
    }

    fun setWaitMode(value: Boolean) {
        waitOverlay.visibility = if (value) View.VISIBLE else View.GONE
        btnOk.setTextColor(if (value) ContextCompat.getColor(context, R.color.theme_button) else ContextCompat.getColor(context, R.color.theme_button_text))
    }
}
