/*
 * Builds one row of an address list: a LinearLayout that inflates a fixed layout and fills a
 * header, two text lines, a leading icon and a trailing chevron, either from XML attributes or
 * from an IAddressListItem. The companion's obtain reuses a passed-in view of this type or creates
 * a new one, and setAddress stores the bound item in the view's tag. During construction the
 * theme's primary and secondary text colors are read and kept; the text-color setters fall back to
 * them on null, and the secondary color tints the icon and chevron.
 */
package lime.taxi.key.lib.ngui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.support.annotation.ColorInt
import android.support.v4.content.ContextCompat
import lime.taxi.key.id52.R
import lime.taxi.key.lib.ngui.address.IAddressListItem

@SuppressLint("ResourceType")
class ListItemAddressWidget @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet?)
    : LinearLayout(context, attrs) {

    companion object {
        /**
         * Always builds a new widget with null attributes and binds the item; unlike the
         * new-widget path in obtain, it sets no chevron.
         */
        fun create(
                context: Context,
                item: IAddressListItem): ListItemAddressWidget {
            val widget = ListItemAddressWidget(context, null)
            widget.setAddress(item)
            return widget
        }

        fun obtain(
                context: Context,
                item: IAddressListItem,
                convertView: View?): ListItemAddressWidget {
            val widget: ListItemAddressWidget
            // A reused widget keeps whatever chevron it already had. Only a newly built one gets
            // the right-chevron drawable, and a convertView of any other type is ignored.
            if (convertView != null && convertView is ListItemAddressWidget) {
                widget = convertView
                widget.setAddress(item)
            } else {
                widget = create(context, item)
                widget.setChevronIcon(ContextCompat.getDrawable(context, R.drawable.ic_chevron_right_black_18dp))
            }
            return widget
        }
    }

    /**
     * Both start at 0 and are filled in init; the text-color setters fall back to them when passed
     * null.
     */
    private var primaryTextColor: Int = 0
    private var secondaryTextColor: Int = 0

    /**
     * Inflating with this as parent attaches the layout's views directly to the widget. Every
     * findViewById in this class depends on that, so it must happen first.
     */
    init {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.list_item_address_widget, this)
        context.obtainStyledAttributes(attrs, R.styleable.ListItemAddressWidget, 0, 0).apply {
            try {
                setFirstLine(getString(R.styleable.ListItemAddressWidget_li_first_line))
                setFirstLineAdd(getString(R.styleable.ListItemAddressWidget_li_first_line_add))
                setSecondLine(getString(R.styleable.ListItemAddressWidget_li_second_line))
                setHeaderLine(getString(R.styleable.ListItemAddressWidget_li_headerLine))
                setIcon(getDrawable(R.styleable.ListItemAddressWidget_li_icon))
                setChevronIcon(getDrawable(R.styleable.ListItemAddressWidget_li_chevron_icon))
            } finally {
                recycle()
            }
        }

        // The indices read below follow this array's order: 0 is the primary text color, 1 the
        // secondary text color, 2 the selectable background.
        context.obtainStyledAttributes(
                attrs,
                listOf(
                        android.R.attr.textColorPrimary,
                        android.R.attr.textColorSecondary,
                        android.R.attr.selectableItemBackground).toIntArray(),
                0,
                0).apply {
            try {
                primaryTextColor = getColor(0, ContextCompat.getColor(context, R.color.Black))
                setFirstLineTextColor(null)
                findViewById<TextView>(R.id.tvFirstLineAdd).setTextColor(primaryTextColor)

                secondaryTextColor = getColor(1, ContextCompat.getColor(context, R.color.Black))
                findViewById<ImageView>(R.id.ivIcon).setColorFilter(secondaryTextColor, PorterDuff.Mode.SRC_IN)
                findViewById<ImageView>(R.id.ivChevron).setColorFilter(secondaryTextColor, PorterDuff.Mode.SRC_IN)

                // If the theme has no such attribute, getResourceId yields 0 and the background is
                // cleared.
                setBackgroundResource(getResourceId(2, 0))
            } finally {
                recycle()
            }
        }
    }

    val textContainer: View get() = findViewById<LinearLayout>(R.id.llTextArea)

    /**
     * A null icon resource hides the icon but keeps its space. The item goes into tag so it can be
     * read back from the view.
     */
    fun setAddress(item: IAddressListItem) {
        setHeaderLine(item.label)
        setFirstLine(item.title)
        setSecondLine(item.subtitle)
        val iconRes = item.icon
        if (iconRes == null)
            setIcon(null)
        else
            setIcon(ContextCompat.getDrawable(context, iconRes))

        tag = item
    }

    fun setChevronIcon(d: Drawable?) {
        // A null drawable hides the chevron as GONE, freeing its space, whereas setIcon uses
        // INVISIBLE.
        findViewById<ImageView>(R.id.ivChevron).visibility = if (d == null) View.GONE else View.VISIBLE
        findViewById<ImageView>(R.id.ivChevron).setImageDrawable(d)
    }

    fun setFirstLine(text: String?) {
        findViewById<TextView>(R.id.tvFirstLine).text = text
    }

    fun setFirstLineAdd(text: String?) {
        findViewById<TextView>(R.id.tvFirstLineAdd).text = text
    }

    fun setFirstLineTextColor(@ColorInt color: Int?) {
        findViewById<TextView>(R.id.tvFirstLine).setTextColor(color ?: primaryTextColor)
    }

    fun setHeaderLine(text: String?) {
        // Null and empty text are treated alike: the header is hidden as GONE and its text is
        // cleared.
        if (text == null || "" == text) {
            findViewById<TextView>(R.id.tvHeaderLine).visibility = View.GONE
            findViewById<TextView>(R.id.tvHeaderLine).text = null
        } else {
            findViewById<TextView>(R.id.tvHeaderLine).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvHeaderLine).text = text
        }
    }

    fun setIcon(d: Drawable?) {
        findViewById<ImageView>(R.id.ivIcon).visibility = if (d == null) View.INVISIBLE else View.VISIBLE
        findViewById<ImageView>(R.id.ivIcon).setImageDrawable(d)
    }

    fun setIvChevronColorFilter(@ColorInt color: Int) {
        findViewById<ImageView>(R.id.ivChevron).setColorFilter(color, PorterDuff.Mode.SRC_IN)
    }

    fun setSecondLine(text: String?) {
        if (text == null || "" == text) {
            findViewById<TextView>(R.id.tvSecondLine).visibility = View.GONE
            findViewById<TextView>(R.id.tvSecondLine).text = null
        } else {
            findViewById<TextView>(R.id.tvSecondLine).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvSecondLine).text = text
        }
    }

    /**
     * Null restores the theme secondary color read in init.
     */
    fun setSecondLineTextColor(@ColorInt color: Int?) {
        findViewById<TextView>(R.id.tvSecondLine).setTextColor(color ?: secondaryTextColor)
    }
}
