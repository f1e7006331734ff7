/*
 * Provides a tips button with a tinted coins icon on its left and a progress bar for wait mode.
 * Both drawables are loaded lazily on first use and then reused, so the tint is applied once.
 * setWaitMode switches the progress bar, the text colour and the icon together, and
 * isProgressVisible reads the progress bar's state back.
 */
package lime.taxi.key.lib.ngui.widgets

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.support.v4.content.ContextCompat
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import kotlinx.android.synthetic.main.button_tips.view.*
import lime.taxi.key.id52.R
import lime.taxi.key.lib.ngui.utils.debounce.setDebouncedClickListener

class ButtonTips(ctx: Context, attrs: AttributeSet?, defStyle: Int) : LinearLayout(ctx, attrs, defStyle) {
    /**
     * SRC_IN keeps the coins shape and fills it with the inverse primary text colour.
     * requireNotNull throws if the resource cannot be loaded.
     */
    private val drawableCoins: Drawable by lazy {
        requireNotNull(ContextCompat.getDrawable(context, R.drawable.coins)).also {
            it.setColorFilter(PorterDuffColorFilter(ContextCompat.getColor(context, R.color.theme_text_primary_inverse), PorterDuff.Mode.SRC_IN))
        }
    }

    private val emptyDrawable by lazy {
        requireNotNull(ContextCompat.getDrawable(context, R.drawable.empty_18dp))
    }

    constructor(ctx: Context, attrs: AttributeSet?) : this(ctx, attrs, 0)

    init {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.button_tips, this)
        // The lazy drawables are declared above, so they are usable here; imageDrawable's setter
        // is declared below, so its work is done directly.
        btnOk.setCompoundDrawablesWithIntrinsicBounds(drawableCoins, null, null, null)
    }

    /**
     * Only the setter does any work: it places the given drawable on the left of the button and
     * clears the other three sides.
     */
    private var imageDrawable: Drawable?
        get() = null
        set(value) {
            btnOk.setCompoundDrawablesWithIntrinsicBounds(value, null, null, null)
        }

    val isProgressVisible: Boolean
        get() = progressBar.visibility == View.VISIBLE

    fun <T> setButtonClickListener(click: () -> T) {
        btnOk.setDebouncedClickListener { click() }
    }

    fun setWaitMode(value: Boolean) {
        progressBar.visibility = if (value) View.VISIBLE else View.GONE
        btnOk.setTextColor(if (value) ContextCompat.getColor(context, R.color.theme_button) else ContextCompat.getColor(context, R.color.theme_button_text))
        imageDrawable = if (value) emptyDrawable else  drawableCoins
    }
}
