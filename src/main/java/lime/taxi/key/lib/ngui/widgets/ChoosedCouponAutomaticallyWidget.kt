/*
 * Horizontal row that inflates its bound layout into itself and paints a fixed background
 * drawable. Both setters write to the single message view held by the binding.
 */
package lime.taxi.key.lib.ngui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout

import android.support.v4.content.ContextCompat

import lime.taxi.key.id52.databinding.ChoosedCouponAutomaticallyWidgetBinding

import lime.taxi.key.id52.R

class ChoosedCouponAutomaticallyWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    private val binding: ChoosedCouponAutomaticallyWidgetBinding

    init {
        // Passing this as the parent attaches the inflated views as children of the widget.
        this.binding = ChoosedCouponAutomaticallyWidgetBinding.inflate(context.getSystemService("layout_inflater") as LayoutInflater, this)
        // 0 is LinearLayout.HORIZONTAL, so the children are laid out in a row.
        this.orientation = 0
        background = ContextCompat.getDrawable(context, R.drawable.choosed_coupon_automatically_background)
    }

    fun setMaxMessageWidth(value: Int) {
        this.binding.messageView.setMaxWidth(value)
    }

    fun setMessage(message: String) {
        this.binding.messageView.text = message
    }
}
