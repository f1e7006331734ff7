/*
 * Produces map marker images. Three icons are each built on first request and then cached for the
 * provider's lifetime. A time label is drawn from one reused inflated layout into a new bitmap on
 * every call.
 */
package lime.taxi.key.lib.ngui.utils.maps

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.mapbox.mapboxsdk.annotations.Icon
import com.mapbox.mapboxsdk.annotations.IconFactory

import android.support.v4.content.ContextCompat

import lime.taxi.key.lib.LibResources.ViewIds

import lime.taxi.key.id52.R

class MapIconProvider(context: Context) {
  private val appContext = context
  private val iconFactory: IconFactory = IconFactory.getInstance(context)
  /**
   * Inflated once and reused, so each createTimeBitmap call overwrites the same TextView.
   */
  private var markerView: View? = null

  private var manIcon: Icon? = null
  private var finishIcon: Icon? = null
  private var waypointIcon: Icon? = null

  private fun drawableToBitmap(resId: Int): Bitmap {
    // Throws IllegalArgumentException if the resource yields no drawable.
    val drawable: Drawable = requireNotNull(ContextCompat.getDrawable(appContext, resId))
    val canvas = Canvas()
    // createBitmap rejects a width or height of zero or less, so drawables without an intrinsic
    // size fail here.
    val bitmap = Bitmap.createBitmap(
      drawable.intrinsicWidth,
      drawable.intrinsicHeight,
      Bitmap.Config.ARGB_8888
    )
    canvas.setBitmap(bitmap)

    drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
    drawable.draw(canvas)

    return bitmap
  }

  fun createTimeBitmap(time: Int): Bitmap {
    if (markerView == null) {
      // With a null parent, the layout root's layout attributes are dropped, which is why
      // wrap-content params are set below.
      markerView = LayoutInflater.from(appContext).inflate(R.layout.map_man_time, null)
    }

    // For example, a time of 7 is shown as "7".
    markerView!!.findViewById<TextView>(ViewIds.tvTime).text = time.toString()
    markerView!!.layoutParams = ViewGroup.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT,
      ViewGroup.LayoutParams.WRAP_CONTENT
    )
    markerView!!.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    val bitmap = Bitmap.createBitmap(
      markerView!!.measuredWidth,
      markerView!!.measuredHeight,
      Bitmap.Config.ARGB_8888
    )
    val canvas = Canvas(bitmap)
    markerView!!.layout(0, 0, markerView!!.measuredWidth, markerView!!.measuredHeight)
    // Each call draws into a new bitmap, so bitmaps returned earlier keep their own text.
    markerView!!.draw(canvas)

    return bitmap
  }

  fun getManIcon(): Icon {
    if (manIcon == null) {
      manIcon = iconFactory.fromBitmap(drawableToBitmap(R.drawable.ic_map_man))
    }

    return manIcon!!
  }

  fun getFinishIcon(): Icon {
    if (finishIcon == null) {
      // Loaded by IconFactory straight from the resource, not drawn through drawableToBitmap.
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
}
