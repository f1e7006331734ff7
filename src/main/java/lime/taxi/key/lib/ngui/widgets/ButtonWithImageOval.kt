/*
 * An oval card button with an icon and text whose look is read from XML attributes at inflation,
 * and which toggles between a default and a pressed colour scheme. The pressed flag lives only in
 * this view: setStatePressed sets it and recolours the card and text, getStatePressed reads it
 * back, and clicks are taken on the inner card.
 */
package lime.taxi.key.lib.ngui.widgets

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v7.widget.CardView
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import lime.taxi.key.id52.R
import lime.taxi.key.lib.LibResources.StyleableAttrs
import lime.taxi.key.lib.LibResources.ViewIds
import lime.taxi.key.lib.service.Session

class ButtonWithImageOval(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private var pressed: Boolean = false
    val colorCardDefault = resources.getColor(R.color.grey_100)
    val colorCardPressed = resources.getColor(R.color.theme_accent)
    /**
     * Holds the text colour in force once the attributes are applied, so unpressing restores that
     * colour rather than the layout's.
     */
    val colorTextDefault: Int
    val colorTextPressed = resources.getColor(R.color.Black)

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.button_with_image_oval, this)
        val attrsAr = context.obtainStyledAttributes(attrs, StyleableAttrs.ButtonWithImageOval, 0, 0)
        try {
            // attribute indices within StyleableAttrs.ButtonWithImageOval
            setText(attrsAr.getString(3) ?: "")
            setSingleLine(attrsAr.getBoolean(2, false))
            setMaxLines(attrsAr.getInt(1, -1))
            setIcon(attrsAr.getDrawable(0))
            setTextColor(attrsAr.getColor(4, resources.getColor(R.color.frm_order_secondary_color)))
            // Without a size attribute, 14f is passed through the session's toPixels; the result
            // is applied as a pixel size.
            setTextSize(attrsAr.getDimensionPixelSize(5, Session.getInstance().toPixels(14f)).toFloat())
            // Read after setTextColor, so it captures the attribute colour or its
            // frm_order_secondary_color fallback.
            colorTextDefault = findViewById<TextView>(ViewIds.tvText).currentTextColor
        } finally {
            attrsAr.recycle()
        }
    }

    fun setText(value: String) {
        findViewById<TextView>(ViewIds.tvText).text = value
    }

    fun setTextSize(value: Float) {
        findViewById<TextView>(ViewIds.tvText).setTextSize(TypedValue.COMPLEX_UNIT_PX, value)
    }

    fun setTextColor(color: Int) {
        findViewById<TextView>(ViewIds.tvText).setTextColor(color)
    }

    fun setIcon(drawable: Drawable?) {
        findViewById<ImageView>(ViewIds.ivImage).setImageDrawable(drawable)
    }

    fun setSingleLine(value: Boolean) {
        findViewById<TextView>(ViewIds.tvText).isSingleLine = value
    }

    fun setMaxLines(value: Int) {
        if (value != -1) findViewById<TextView>(ViewIds.tvText).maxLines = value
    }

    fun getStatePressed() =
            pressed

    /**
     * Pressed gives the accent card with black text, and unpressed the grey_100 card with
     * colorTextDefault. A text colour set later through setTextColor is overwritten on the next
     * call.
     */
    fun setStatePressed(value: Boolean) {
        pressed = value
        if (pressed) {
            findViewById<CardView>(ViewIds.content).setCardBackgroundColor(colorCardPressed)
            findViewById<TextView>(ViewIds.tvText).setTextColor(colorTextPressed)
        }
        else {
            findViewById<CardView>(ViewIds.content).setCardBackgroundColor(colorCardDefault)
            findViewById<TextView>(ViewIds.tvText).setTextColor(colorTextDefault)
        }
    }

    fun setClickListenter(click: View.OnClickListener) {
        findViewById<CardView>(ViewIds.content).setOnClickListener(click)
    }
}
