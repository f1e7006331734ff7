/*
 * Draws a horizontal divider under each visible RecyclerView child except the last, inset from
 * both sides.
 */
package lime.taxi.key.lib.ngui

import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.support.v7.widget.RecyclerView

class PaddedDividerDecoration(private val mDivider: Drawable, private val paddingOnSides: Int) : RecyclerView.ItemDecoration() {
    override fun onDraw(c: Canvas, parent: RecyclerView) {
        val left = paddingOnSides
        // With a width of 1080 and a padding of 16, the divider spans 16 to 1064.
        val right = parent.width - paddingOnSides
        // no divider after the last child
        for (childIndex in 0 until parent.childCount - 1) {
            val child = parent.getChildAt(childIndex)
            val params = child.layoutParams as RecyclerView.LayoutParams
            // The divider starts below the child's bottom margin and is as tall as the drawable's
            // intrinsic height.
            val top = child.bottom + params.bottomMargin
            val bottom = top + mDivider.intrinsicHeight
            mDivider.setBounds(left, top, right, bottom)
            mDivider.draw(c)
        }
    }

}
