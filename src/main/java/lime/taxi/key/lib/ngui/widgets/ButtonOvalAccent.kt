/*
 * Inflates an accented oval button and applies its text, single-line and max-lines settings from
 * XML attributes. The same setters are public for use from code, and clicks are taken on the inner
 * card rather than on this layout.
 */
package lime.taxi.key.lib.ngui.widgets

import android.content.Context
import android.support.v7.widget.CardView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import lime.taxi.key.id52.R
import lime.taxi.key.lib.LibResources.StyleableAttrs
import lime.taxi.key.lib.LibResources.ViewIds

class ButtonOvalAccent(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.button_oval_accent, this)
        val attrsAr = context.obtainStyledAttributes(attrs, StyleableAttrs.ButtonOvalAccent, 0, 0)
        try {
            // attribute indices within StyleableAttrs.ButtonOvalAccent
            setText(attrsAr.getString(2) ?: "")
            setSingleLine(attrsAr.getBoolean(1, false))
            // A missing max-lines attribute reads as -1, which setMaxLines skips, so the TextView
            // keeps its layout value.
            setMaxLines(attrsAr.getInt(0, -1))
        } finally {
            // Recycling in finally frees the typed array even when a setter throws.
            attrsAr.recycle()
        }
    }

    fun setText(value: String) {
        findViewById<TextView>(ViewIds.tvText).text = value
    }

    fun setSingleLine(value: Boolean) {
        findViewById<TextView>(ViewIds.tvText).isSingleLine = value
    }

    fun setMaxLines(value: Int) {
        if (value != -1) findViewById<TextView>(ViewIds.tvText).maxLines = value
    }

    fun setClickListenter(click: View.OnClickListener) {
        findViewById<CardView>(ViewIds.content).setOnClickListener(click)
    }
}
