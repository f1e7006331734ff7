/*
 * Shows a wishes button whose label counts the order's comment, features and end time, and whose
 * icon and color switch to an alert look when the cost estimate has features the composing order
 * does not know. A tap opens the wishes bottom sheet in the normal state and the unknown-features
 * dialog in the alert state. Confirming the dialog either starts order creation through the host
 * fragment or falls back to the sheet. The host fragment must be set before any tap, because both
 * paths use its activity's fragment manager. refreshWishesInfo reads the Session's composing-order
 * state and is the only place that changes state after the view is built.
 */
package lime.taxi.key.lib.ngui.widgets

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
import lime.taxi.key.id52.R
import lime.taxi.key.lib.LibResources.ViewIds
import lime.taxi.key.lib.dao.ComposingOrderData
import lime.taxi.key.lib.ngui.OrderMainFragment
import lime.taxi.key.lib.ngui.OrderWishesSheet
import lime.taxi.key.lib.ngui.UnknownFeaturesDialogFragment
import lime.taxi.key.lib.service.Session
import lime.taxi.key.lib.service.state.ComposingOrderState
import lime.taxi.taxiclient.webAPIv2.FeatureInfo

class OrderWishesWidget(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), UnknownFeaturesDialogFragment.OnConfirmListener {
    /**
     * Supplies the fragment manager for the sheet and dialog, and receives onCreateOrderClicked.
     */
    lateinit var fragment: OrderMainFragment
    /**
     * Created on the first open and reused afterwards.
     */
    private var wishesSheet: OrderWishesSheet? = null
    private val wishesText: String = context.resources.getString(R.string.wishes_normal)
    /**
     * Both icons are loaded once and tinted by updateIconColors.
     */
    private val normalIcon: Drawable = context.resources.getDrawable(R.drawable.ic_wishes)
    private val alertIcon: Drawable = context.resources.getDrawable(R.drawable.ic_alert_outline)
    /**
     * applyState compares against this and does nothing when the requested state is already
     * current.
     */
    private var state = WishesState.NORMAL
    private var viewCache: MutableMap<Int, View>? = null

    enum class WishesState {NORMAL, UNKNOWN_FEATURES}

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.order_wishes_widget, this)
        updateIconColors()
        // isInEditMode is true in the layout editor preview, where no host fragment exists, so no
        // listener is attached there.
        if (!isInEditMode) {
            (findCachedView(ViewIds.llContainer) as LinearLayout).setOnClickListener {
                if (state === WishesState.NORMAL)
                    showWishesSheet()
                else
                    showUnknownFeaturesDialog(false)
            }
        }
        applyState(WishesState.NORMAL, null)
    }


    /**
     * Returns false without showing anything unless unknown features are pending, so callers can
     * tell whether a dialog appeared. Throws if the host fragment has no activity.
     */
    fun showUnknownFeaturesDialog(confirmed: Boolean): Boolean {
        if (state != WishesState.UNKNOWN_FEATURES)
            return false
        val fragment = UnknownFeaturesDialogFragment()
        fragment.listener = this
        fragment.confirmed = confirmed
        fragment.show(this.fragment.activity!!.supportFragmentManager, "DialogFragmentUnknownFeatures")
        return true
    }


    /**
     * A reused sheet has its labels refreshed before it is shown again. A new sheet gets
     * references to the host fragment and to this widget.
     */
    private fun showWishesSheet() {
        if (wishesSheet != null) wishesSheet!!.updateLabels()
        if (wishesSheet == null) {
            wishesSheet = OrderWishesSheet()
            wishesSheet!!.fragment = fragment
            wishesSheet!!.wishesWidget = this
        }
        wishesSheet?.show(fragment.activity!!.supportFragmentManager, "bottomSheetOrderWishesFragment")
    }


    /**
     * Dialog callback: true continues to order creation, and false opens the wishes sheet instead.
     */
    override fun onConfirmed(withComment: Boolean) {
        if (withComment)
            fragment.onCreateOrderClicked()
        else
            showWishesSheet()
    }

    @SuppressLint("ResourceType")
    fun updateIconColors() {
        // Reads index 1 of the three requested attributes, which is textColorSecondary, and falls
        // back to frm_order_primary_color when the theme does not provide it.
        val primaryIconColor = context.obtainStyledAttributes(null, intArrayOf(android.R.attr.textColorPrimary, android.R.attr.textColorSecondary, android.R.attr.selectableItemBackground), 0, 0).getColor(1, resources.getColor(R.color.frm_order_primary_color))
        val errorTextColor = context.resources.getColor(R.color.theme_text_color_error)
        normalIcon.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN)
        alertIcon.setColorFilter(errorTextColor, PorterDuff.Mode.SRC_IN)
    }

    fun refreshWishesInfo() {
        val composingOrderState: ComposingOrderState = Session.getInstance().appState.COMPOSINGORDER
        val composingOrderData: ComposingOrderData = composingOrderState.composingOrderData
        // Counts the comment, unknown and enabled features and the end time
        var wishesCount = if (composingOrderData.comment != null && composingOrderData.comment!!.isNotEmpty()) 1 else 0
        // Without a cost estimate, features are not counted and the current state stays as it is.
        composingOrderState.estimCostInfo?.let {
            val saved = FeatureInfo.createCopy(it.featureInfoList)
            // The list passed in here is the one whose true values are counted below.
            composingOrderData.syncFeaturesSavedValues(saved)
            val unknown = composingOrderData.getUnknownFeaturesList(it.featureInfoList)
            if (unknown.size != 0) {
                applyState(WishesState.UNKNOWN_FEATURES, unknown)
                wishesCount += unknown.size
            } else
                applyState(WishesState.NORMAL, null)
            // Only entries whose value is exactly true are counted, so false and null add nothing.
            wishesCount += saved.count { it.value == true }
        }
        // Example: a non-empty comment, 2 unknown features, 3 features set to true and an end time
        // give 1+2+3+1 = 7, so the label reads wishesText followed by "(7)".
        if (composingOrderData.endTime != null)
            wishesCount++
        if (wishesCount == 0)
            (findCachedView(ViewIds.tvWishesInfo) as TextView).text = wishesText
        else
            (findCachedView(ViewIds.tvWishesInfo) as TextView).text = "$wishesText($wishesCount)"
    }

    /**
     * Dismisses only a sheet that is attached. The state-loss variant allows dismissal even after
     * the activity has saved its state.
     */
    fun hideWishesSheet() {
        if (wishesSheet?.isAdded == true) wishesSheet?.dismissAllowingStateLoss()
    }


    /**
     * Any state other than NORMAL gets the alert icon and the error text color.
     */
    private fun applyState(newState: WishesState, unknownFeatures: List<FeatureInfo>?) {
        if (state == newState)
            return
        state = newState
        when(state) {
            WishesState.NORMAL -> {
                (findCachedView(ViewIds.ivIcon) as ImageView).setImageDrawable(normalIcon)
                (findCachedView(ViewIds.tvWishesInfo) as TextView).setTextColor(context.resources.getColor(R.color.frm_order_primary_color))
            }
            else -> {
                (findCachedView(ViewIds.ivIcon) as ImageView).setImageDrawable(alertIcon)
                (findCachedView(ViewIds.tvWishesInfo) as TextView).setTextColor(context.resources.getColor(R.color.theme_text_color_error))
            }
        }
    }


    fun hasUnknownFeatures(): Boolean = state === WishesState.UNKNOWN_FEATURES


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
