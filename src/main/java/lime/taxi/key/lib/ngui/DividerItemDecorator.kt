/*
 * Draws a divider drawable between adjacent RecyclerView rows. Each divider is inset by the same
 * padding on the left and right and sits right under a child's bottom margin.
 */
package lime.taxi.key.lib.ngui

import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.support.v7.widget.RecyclerView

internal class DividerItemDecorator(
    private val mDivider: Drawable,
    private val paddingOnSides: Int)
    : RecyclerView.ItemDecoration() {

    override fun onDraw(canvas: Canvas, parent: RecyclerView) {
        val dividerLeft = paddingOnSides
        val dividerRight = parent.width - paddingOnSides

        // no divider below the last child
        for (i in 0 until parent.childCount - 1) {
            val child = parent.getChildAt(i)

            val params = child.layoutParams as RecyclerView.LayoutParams

            // With a child bottom of 200, a bottom margin of 8 and a 2px-high divider, the divider
            // spans 208 to 210.
            val dividerTop = child.bottom + params.bottomMargin
            val dividerBottom = dividerTop + mDivider.intrinsicHeight

            mDivider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom)
            mDivider.draw(canvas)
        }
    }
}
