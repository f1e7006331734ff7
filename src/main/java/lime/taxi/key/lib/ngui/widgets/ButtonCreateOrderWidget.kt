/*
 * Builds the order bar: a create-order button, and a choose-auto button with a nearest-autos
 * counter. Settings read from the Session registry decide whether the choose-auto part is shown
 * and whether the counter is filled. Callers pass check-order results to updateNearestAutosCount,
 * which also refreshes the button label. They toggle each button's spinner separately, and
 * isWaitModeActive reports whether either spinner is showing.
 */
package lime.taxi.key.lib.ngui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.support.v4.content.ContextCompat
import kotlinx.android.synthetic.main.button_create_order_widget.view.*
import lime.taxi.key.id52.R
import lime.taxi.key.lib.dao.ComposingOrderData
import lime.taxi.key.lib.ngui.utils.debounce.setDebouncedClickListener
import lime.taxi.key.lib.service.Session
import lime.taxi.taxiclient.webAPIv2.ParamRespCheckOrder

class ButtonCreateOrderWidget(ctx: Context, attrs: AttributeSet?, defStyle: Int)
    : LinearLayout(ctx, attrs, defStyle) {
    private val serviceRegistry = Session.getInstance()

    constructor(ctx: Context, attrs: AttributeSet?) : this(ctx, attrs, 0)

    init {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                R.layout.button_create_order_widget, this)
        // Outside the layout editor, a config with choose-auto disabled hides that container, and
        // nothing in this class shows it again.
        if (!isInEditMode) {
            if (!serviceRegistry.settings.getCurrentConfig().isChooseAutoEnabled) {
                chooseAutoContainer.visibility = View.GONE
            }
        }
    }

    /**
     * The prefix string is formatted with an empty argument and then trimmed, so a trailing
     * placeholder leaves no stray space. The text is set, and layout requested, only when the
     * label actually changes.
     */
    private fun updateOrderButtonText() {
        val name: String = String.format(
                resources.getString(R.string.btn_make_order_preffix),
                "").trim()
        if (btnCreateOrder.text != name) {
            btnCreateOrder.text = name
            requestLayout()
        }
    }

    val isWaitModeActive: Boolean
        get() = if (waitCreateOrder.visibility == View.VISIBLE ||
                waitChooseAuto.visibility == View.VISIBLE)
            true
        else
            false

    fun updateNearestAutosCount(orderData: ComposingOrderData) {
        val respCheckOrder: ParamRespCheckOrder? = orderData.respCheckOrder
        // The count is shown only when a response exists, choose-auto is enabled, ispredvar is
        // false and the list is non-null. A list of three autos gives "3", and any failed
        // condition gives "0".
        if (respCheckOrder != null &&
                serviceRegistry.settings.getCurrentConfig().isChooseAutoEnabled &&
                !respCheckOrder.ispredvar &&
                respCheckOrder.nearestAutos != null) {
            nearestAutosCount.text = respCheckOrder.nearestAutos.size.toString()
        } else {
            nearestAutosCount.text = "0"
        }
        updateOrderButtonText()
    }

    fun <T> setButtonChooseAutoClickListener(click: () -> T) {
        btnChooseAuto.setDebouncedClickListener { click() }
    }

    fun <T> setButtonCreateOrderClickListener(click: () -> T) {
        btnCreateOrder.setDebouncedClickListener { click() }
    }

    /**
     * While waiting, the spinner takes the counter's place and the taxi icon is swapped for an
     * empty drawable.
     */
    fun setWaitModeBtnChooseAuto(value: Boolean) {
        waitChooseAuto.visibility = if (value) View.VISIBLE else View.GONE
        nearestAutosCount.visibility = if (value) View.GONE else View.VISIBLE
        btnChooseAuto.setImageResource(if (value) R.drawable.empty_18dp else
            R.drawable.ic_local_taxi_grey600_24dp)
    }

    fun setWaitModeBtnCreateOrder(value: Boolean) {
        waitCreateOrder.visibility = if (value) View.VISIBLE else View.GONE
        btnCreateOrder.setTextColor(if (value) ContextCompat.getColor(context, R.color.theme_button) else ContextCompat.getColor(context, R.color.theme_button_text))
    }

}
