/*
 * Shows an address as two text lines in a card with an edit icon, inflated from
 * address_info_layout into this LinearLayout; callers set the lines, the card's click listener and
 * the icon's visibility.
 */
package lime.taxi.key.lib.ngui.widgets

import android.content.Context
import android.graphics.PorterDuff
import android.support.v7.widget.CardView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import lime.taxi.key.id52.R
import lime.taxi.key.id52.R.id as ViewIds

class AddressInfoFrmFromMapWidget(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.address_info_layout, this)
        // The edit icon's drawable is tinted with the accent colour, and SRC_IN keeps its shape
        // while replacing its colour.
        findViewById<ImageView>(ViewIds.ivEdit).drawable.setColorFilter(resources.getColor(R.color.theme_accent), PorterDuff.Mode.SRC_IN)
    }

    fun setClickListener(clickListener: OnClickListener) {
        findViewById<CardView>(ViewIds.llAddress).setOnClickListener(clickListener)
    }

    fun setFirstLine(text: String) {
        findViewById<TextView>(ViewIds.tvFirstLine).text = text
    }

    fun setSecondLine(text: String) {
       findViewById<TextView>(ViewIds.tvSecondLine).text = text
    }

    fun setIvEditVisibility(isVisible:Boolean) {
        if (isVisible) {
            findViewById<ImageView>(ViewIds.ivEdit).visibility = View.VISIBLE
        }
        else {
            // INVISIBLE keeps the icon's space in the layout, so the text lines don't shift when
            // it is hidden.
            findViewById<ImageView>(ViewIds.ivEdit).visibility = View.INVISIBLE
        }
    }
}
