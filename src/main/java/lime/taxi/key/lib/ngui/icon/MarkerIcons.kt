/*
 * Builds and caches Mapbox marker icons from drawables, and renders a minutes label into a bitmap
 * through an inflated layout. Each marker icon is created on its first request and reused after
 * that. The time label reuses one inflated view, so every call redraws the same view with new
 * text.
 */
package lime.taxi.key.lib.ngui.icon

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.mapbox.mapboxsdk.annotations.IconFactory
import com.mapbox.mapboxsdk.annotations.Icon
import lime.taxi.key.id52.R
import lime.taxi.key.id52.R.id as ViewIds

class MarkerIcons(private val context: Context) {

    private val iconFactory = IconFactory.getInstance(context)
    /**
     * Null until the matching getter first runs; the getters are the only writers.
     */
    private var manIcon: Icon? = null
    private var finishIcon: Icon? = null
    private var waypointIcon: Icon? = null
    private var timeView: View? = null

    fun getManIcon(): Icon {
        if (manIcon == null) {
            // Vector drawables are first drawn onto a bitmap, unlike the finish icon, which the
            // factory loads straight from a resource.
            manIcon = iconFactory.fromBitmap(drawableToBitmap(R.drawable.ic_map_man))
        }
        return manIcon!!
    }

    fun getFinishIcon(): Icon {
        if (finishIcon == null) {
            finishIcon = iconFactory.fromResource(R.drawable.map_finish)
        }
        return finishIcon!!
    }

    fun getWaypointIcon(): Icon {
        if (waypointIcon == null) {
            waypointIcon = iconFactory.fromBitmap(drawableToBitmap(R.drawable.ic_waypoint))
        }
        return waypointIcon!!
    }

    /**
     * Draws the drawable at its intrinsic size onto a new ARGB bitmap. A drawable with no
     * intrinsic size reports -1, and createBitmap then throws.
     */
    private fun drawableToBitmap(id: Int): Bitmap {
        val drawable = context.resources.getDrawable(id)
        val canvas = Canvas()
        val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        canvas.setBitmap(bitmap)

        drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        drawable.draw(canvas)
        return bitmap
    }

    /**
     * The view is only created on the first call, so calls must stay on one thread that may touch
     * views.
     */
    fun createTimeIcon(minutes: Int): Bitmap {
        if (timeView == null) {
            timeView = LayoutInflater.from(context).inflate(R.layout.map_man_time, null)
        }

        val view = timeView!!
        val textView = view.findViewById<TextView>(ViewIds.tvTime)
        textView.text = minutes.toString()
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Measuring sets measuredWidth and measuredHeight, which size the bitmap below.
        view.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        val bitmap = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight,
                Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The view has no parent, so it must be laid out by hand before it can draw.
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        view.draw(canvas)

        return bitmap
    }
}
