// Stand-in for what Android view binding generated for res/layout/choosed_coupon_automatically_widget.xml (a <merge> root)
package lime.taxi.key.id52.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import lime.taxi.key.id52.R

/**
 * Inflates the merged layout's children directly into parent, which becomes root, then finds
 * messageView there. The private constructor leaves inflate as the only way to build one;
 * findViewById returns the first messageView found under parent.
 */
class ChoosedCouponAutomaticallyWidgetBinding private constructor(val root: View, val messageView: TextView) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup): ChoosedCouponAutomaticallyWidgetBinding {
            inflater.inflate(R.layout.choosed_coupon_automatically_widget, parent)
            return ChoosedCouponAutomaticallyWidgetBinding(parent, parent.findViewById(R.id.messageView))
        }
    }
}
