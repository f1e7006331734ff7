/*
 * Inflates a payment row with an icon and two text lines, and fills it from XML attributes when
 * the view is built. The public setters hide the second line when it is empty and hide the icon
 * when it is null, and they show them again for real values, so the row can be updated any number
 * of times. Child views are found by id once and then reused from a map.
 */
package lime.taxi.key.lib.ngui.widgets

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import lime.taxi.key.id52.R
import lime.taxi.key.lib.LibResources.StyleableAttrs
import lime.taxi.key.lib.LibResources.ViewIds

class PayItemWidget(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private var viewCache: MutableMap<Int, View>? = null

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.pay_item_widget, this)
        // The styled attributes are applied before the padding tweak, and each setter goes through
        // the same view cache.
        setStyle(attrs)
        (findCachedView(ViewIds.tvFirstLine) as TextView).includeFontPadding = false
        (findCachedView(ViewIds.tvSecondLine) as TextView).includeFontPadding = false
    }


    @SuppressLint("ResourceType")
    fun setStyle(attrs: AttributeSet?) {
        // Index 0 is read as the first line, index 2 as the second line and index 1 as the icon.
        // Attributes that are missing come back null, so the second line and the icon start
        // hidden.
        val a = context.obtainStyledAttributes(attrs, StyleableAttrs.PayItemWidget, 0, 0)
        try {
            setFirstLine(a.getString(0))
            setSecondLine(a.getString(2))
            setIcon(a.getDrawable(1))
        } finally {
            // The finally block recycles the TypedArray even if one of the setters throws.
            a.recycle()
        }
    }


    fun setFirstLine(first: String?) {
        (findCachedView(ViewIds.tvFirstLine) as TextView).text = first
    }


    fun setSecondLine(second: String?) {
        // Null and empty are treated alike: the view is hidden and its old text is cleared.
        if (second == null || second == "") {
            (findCachedView(ViewIds.tvSecondLine) as TextView).visibility = View.GONE
            (findCachedView(ViewIds.tvSecondLine) as TextView).text = null
        } else {
            (findCachedView(ViewIds.tvSecondLine) as TextView).visibility = View.VISIBLE
            (findCachedView(ViewIds.tvSecondLine) as TextView).text = second
        }
    }


    fun setIcon(icon: Drawable?) {
        // Visibility follows whether an icon is given, and passing null also clears any previous
        // image.
        if (icon == null)
            (findCachedView(ViewIds.ivIcon) as ImageView).visibility = View.GONE
        else
            (findCachedView(ViewIds.ivIcon) as ImageView).visibility = View.VISIBLE
        (findCachedView(ViewIds.ivIcon) as ImageView).setImageDrawable(icon)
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
