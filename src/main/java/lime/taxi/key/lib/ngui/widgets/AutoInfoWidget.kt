/*
 * Shows a rating next to a star icon and exposes an image view and a click target for the
 * surrounding screen. The star is tinted once when the view is built. Child views are resolved by
 * id through a lazily built map, so repeated lookups skip findViewById.
 */
package lime.taxi.key.lib.ngui.widgets

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import lime.taxi.key.id52.R
import lime.taxi.key.lib.LibResources.ViewIds

class AutoInfoWidget(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private var viewCache: MutableMap<Int, View>? = null

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.auto_info_widget, this)
        (findCachedView(ViewIds.ivStar) as ImageView).drawable.setColorFilter(resources.getColor(R.color.frm_order_secondary_color), PorterDuff.Mode.SRC_IN)
    }


    /**
     * The text comes from Double.toString, so 4.0 shows as "4.0" and 4.75 as "4.75".
     */
    fun setRating(rating: Double) {
        (findCachedView(ViewIds.tvRating) as TextView).text = rating.toString()
    }


    /**
     * Each read goes through findCachedView, so only the first read searches the layout.
     */
    val ivAuto: ImageView
        get() = findCachedView(ViewIds.ivAutoCircle) as ImageView


    fun setClickListener(clickListener: View.OnClickListener) {
        (findCachedView(ViewIds.llContainer) as LinearLayout).setOnClickListener(clickListener)
    }


    /**
     * Stores each looked-up view by id. A null result is stored too, but it is searched for again
     * on the next call.
     */
    fun findCachedView(res: Int): View? {
        if (viewCache == null) viewCache = HashMap()
        var view = viewCache!![res]
        if (view == null) {
            view = findViewById(res)
            viewCache!!.put(res, view)
        }
        return view
    }
}
