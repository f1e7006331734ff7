/*
 * A list-row view that inflates an address layout and shows a header, a first line with add-on
 * text, an optional second line, a leading icon and a chevron. The constructor first reads initial
 * texts and drawables from styled attributes, then reads text colours and a selectable background
 * from theme attributes. Every child lookup goes through findCachedView, so each view id is
 * resolved with findViewById only once per widget. The Factory companion builds a new row from an
 * AddressDisplay or rebinds a recycled one.
 */
package lime.taxi.key.lib.ngui

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import java.util.HashMap

import lime.taxi.key.id52.R
import lime.taxi.key.lib.LibResources.StyleableAttrs
import lime.taxi.key.lib.LibResources.ViewIds
import lime.taxi.key.lib.ngui.address.AddressDisplay

public class AddressItemWidget(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    // Looks up child views by id and caches the results.
    fun findCachedView(i: Int): View? {
        // The map is created on the first lookup, and nothing in this class removes entries, so
        // each view that is found stays cached for the widget's lifetime.
        var cache = viewCache;
        if (cache == null) {
            cache = HashMap()
            viewCache = cache
        }
        var v = cache.get(i)
        if (v == null) {
            v = findViewById(i)
            cache.put(i, v)
        }
        return v
    }

    private var viewCache: HashMap<Int, View>? = null

    private var primaryTextColor: Int = 0
    private var secondaryTextColor: Int = 0

    init {
        val li = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater;
        li.inflate(R.layout.list_item_address_widget, this)
        // Texts and drawables are read by index from the ListItemAddressWidget attribute array. An
        // absent attribute gives null, which the setters below turn into empty text or a hidden
        // view.
        val styledAttributes = context.obtainStyledAttributes(attrs, StyleableAttrs.ListItemAddressWidget, 0, 0)
        try {
            setFirstLine(styledAttributes.getString(1))
            setFirstLineAdd(styledAttributes.getString(2))
            setSecondLine(styledAttributes.getString(5))
            setHeaderLine(styledAttributes.getString(3))
            setIcon(styledAttributes.getDrawable(4))
            setChevronIcon(styledAttributes.getDrawable(0))
        } finally {
            styledAttributes.recycle()
        }
        // Indices 0, 1 and 2 below follow this array's order: primary colour, secondary colour,
        // then selectable background.
        val b = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.textColorPrimary, android.R.attr.textColorSecondary, android.R.attr.selectableItemBackground), 0, 0)
        try {
            // The primary colour must be stored before setFirstLineTextColor(null) runs, because
            // that null falls back to this field. When no value resolves, it defaults to
            // R.color.Black.
            primaryTextColor = b.getColor(0, resources.getColor(R.color.Black))
            setFirstLineTextColor(null)
            (findCachedView(ViewIds.tvFirstLineAdd) as TextView).setTextColor(primaryTextColor)
            // The secondary colour tints both icons with SRC_IN, which replaces the drawable's
            // colour while keeping its alpha.
            secondaryTextColor = b.getColor(1, resources.getColor(R.color.Black))
            (findCachedView(ViewIds.ivIcon) as ImageView).setColorFilter(secondaryTextColor, PorterDuff.Mode.SRC_IN);
            (findCachedView(ViewIds.ivChevron) as ImageView).setColorFilter(secondaryTextColor, PorterDuff.Mode.SRC_IN);
            // When the attribute is absent the id is 0, and setBackgroundResource(0) clears the
            // background.
            setBackgroundResource(b.getResourceId(2, 0))
        } finally {
            b.recycle()
        }
    }


    /**
     * A null iconRes hides the icon with INVISIBLE, so it still takes up its space. The add-on
     * text and the chevron are left unchanged.
     */
    fun setAddress(item: AddressDisplay) {
        setHeaderLine(item.title)
        setFirstLine(item.subtitle)
        setSecondLine(item.detail)
        if (item.iconRes != null) {
            setIcon(resources.getDrawable(item.iconRes!!))
        } else {
            setIcon(null)
        }
        // The bound item is stored as the view tag so that callers can read it back from the row.
        tag = item
    }

    fun setFirstLine(text: String?) {
        (findCachedView(ViewIds.tvFirstLine) as TextView).text = text
    }

    fun setFirstLineAdd(text: String?) {
        (findCachedView(ViewIds.tvFirstLineAdd) as TextView).text = text
    }

    fun setSecondLine(text: String?) {
        // Null and empty strings both hide the line with GONE and clear its text, so a reused row
        // never shows the previous item's text.
        if (text != null && text != "") {
            (findCachedView(ViewIds.tvSecondLine) as TextView).visibility = View.VISIBLE
            (findCachedView(ViewIds.tvSecondLine) as TextView).text = text
        } else {
            (findCachedView(ViewIds.tvSecondLine) as TextView).visibility = View.GONE
            (findCachedView(ViewIds.tvSecondLine) as TextView).text = null
        }
    }


    fun setHeaderLine(text: String?) {
        if (text != null && text != "") {
            (findCachedView(ViewIds.tvHeaderLine) as TextView).visibility = View.VISIBLE
            (findCachedView(ViewIds.tvHeaderLine) as TextView).text = text
        } else {
            (findCachedView(ViewIds.tvHeaderLine) as TextView).visibility = View.GONE
            (findCachedView(ViewIds.tvHeaderLine) as TextView).text = null
        }
    }

    fun setIcon(d: Drawable?) {
        // Unlike the chevron, a null icon becomes INVISIBLE rather than GONE.
        if (d == null) (findCachedView(ViewIds.ivIcon) as ImageView).visibility = View.INVISIBLE else (findCachedView(ViewIds.ivIcon) as ImageView).visibility = View.VISIBLE
        (findCachedView(ViewIds.ivIcon) as ImageView).setImageDrawable(d)
    }

    fun setChevronIcon(d: Drawable?) {
        if (d == null) (findCachedView(ViewIds.ivChevron) as ImageView).visibility = View.GONE else (findCachedView(ViewIds.ivChevron) as ImageView).visibility = View.VISIBLE
        (findCachedView(ViewIds.ivChevron) as ImageView).setImageDrawable(d)
    }

    fun setFirstLineTextColor(color: Int?) {
        // Passing null restores the primary colour that was read from the theme at construction.
        val c = color ?: primaryTextColor
        (findCachedView(ViewIds.tvFirstLine) as TextView).setTextColor(c)
    }

    fun setSecondLineTextColor(color: Int?) {
        val c = color ?: secondaryTextColor
        (findCachedView(ViewIds.tvSecondLine) as TextView).setTextColor(c)
    }

    fun setIvChevronColorFilter(color: Int) {
        (findCachedView(ViewIds.ivChevron) as ImageView).setColorFilter(color, PorterDuff.Mode.SRC_IN)
    }

    val textContainer: View
        get() = findCachedView(ViewIds.llTextArea) as LinearLayout

    companion object Factory {
        fun create(context: Context, item: AddressDisplay): AddressItemWidget {
            val lpt = AddressItemWidget(context, null)
            lpt.setAddress(item)
            return lpt
        }

        /**
         * The recycled view is reused only when it is an AddressItemWidget. Otherwise, including
         * when it is null, a new row is built and given the right-chevron drawable, which a reused
         * row keeps from its creation.
         */
        fun bind(context: Context, tag: AddressDisplay, recycle: View?): AddressItemWidget {
            val lpt: AddressItemWidget
            if (recycle != null && recycle is AddressItemWidget) {
                lpt = recycle
                lpt.setAddress(tag)
            } else {
                lpt = create(context, tag)
                lpt.setChevronIcon(lpt.resources.getDrawable(R.drawable.ic_chevron_right_black_18dp))
            }
            return lpt
        }

    }
}
