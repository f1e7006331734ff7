/*
 * A compound view that inflates its own layout into itself and offers setters for a label, the
 * floating action button's icon and background tint, and a click listener on the container. Each
 * setter reaches its child view through findCachedView, so the setters depend on init having
 * inflated the layout first.
 */
package lime.taxi.key.lib.ngui.widgets

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.support.design.widget.FloatingActionButton
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import lime.taxi.key.id52.R
import lime.taxi.key.lib.LibResources.ViewIds

class FabWithTextWidget(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private var viewCache: HashMap<Int, View>? = null

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.fab_with_text_widget, this)
    }

    fun setBtnName(text: String) {
        (findCachedView(ViewIds.tvRating) as TextView).text = text
    }

    fun setIcon(iconRes: Int, tint : Int?) {
        val drawable = resources.getDrawable(iconRes)
        if (tint != null) {
            // mutate() gives this drawable its own state, so the colour filter does not tint other
            // users of the same drawable resource.
            drawable.mutate().setColorFilter(tint, PorterDuff.Mode.SRC_IN)
        }
        (findCachedView(ViewIds.fab) as FloatingActionButton).setImageDrawable(drawable)
    }

    fun setBtnBackgroundTintList(color: Int) {
        (findCachedView(ViewIds.fab) as FloatingActionButton).backgroundTintList = ColorStateList.valueOf(color)
    }

    fun setClickListener(clickListener: OnClickListener) {
        (findCachedView(ViewIds.llContainer) as LinearLayout).setOnClickListener(clickListener)
    }

    /**
     * Looks the view up once by id and keeps it in a map that is created on first use, so later
     * setter calls skip findViewById.
     */
    fun findCachedView(viewId: Int): View? {
        if (viewCache == null) viewCache = HashMap()
        var v = viewCache!![viewId]
        if (v == null) {
            v = findViewById<View>(viewId)
            viewCache!![viewId] = v
        }
        return v
    }
}
