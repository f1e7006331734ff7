/*
 * Wraps a text button with a wait overlay and an optional right-side icon. The label comes from
 * the first attribute of the ButtonSmallWaiting styleable. setWaitMode hides the icon, and
 * setImageRight remembers the first non-null icon so that leaving wait mode can restore it.
 */
package lime.taxi.key.lib.ngui.widgets

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.support.v4.content.ContextCompat
import kotlinx.android.synthetic.main.button_small_waiting.view.*
import lime.taxi.key.id52.R
import lime.taxi.key.lib.ngui.utils.debounce.setDebouncedClickListener

class ButtonSmallWaiting : FrameLayout {
    private var defaultImageRight: Drawable? = null

    public constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, 0) {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.button_small_waiting, this)

        context.obtainStyledAttributes(attrs, R.styleable.ButtonSmallWaiting, 0, 0).also {
            try {
                btnOk.text = it.getString(0)
            } finally {
                it.recycle()
            }
        }
        // Lets children draw beyond this frame's bounds.
        clipChildren = false
    }

    fun <T> setBtnClickListener(click: () -> T) {
        btnOk.setDebouncedClickListener { click() }
    }

    /**
     * Only the first non-null drawable becomes the default. After setImageRight(A) and then
     * setImageRight(B), leaving wait mode shows A again, not B.
     */
    fun setImageRight(drawable: Drawable?) {
        if (defaultImageRight == null)
            defaultImageRight = drawable
        btnOk.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null)
    }

    fun setWaitMode(value: Boolean) {
        waitOverlay.visibility = if (value) View.VISIBLE else View.GONE
        btnOk.setTextColor(if (value) ContextCompat.getColor(context, R.color.theme_button) else ContextCompat.getColor(context, R.color.theme_button_text))
        setImageRight(if (value) null else defaultImageRight)

    }
}
