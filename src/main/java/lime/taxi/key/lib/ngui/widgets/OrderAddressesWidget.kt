/*
 * Shows the order's pickup address and the chain of destinations from the current
 * ComposingOrderData, and sends clicks to OrderMainFragment.requestAddresses with 1-based address
 * positions. The order data is read from the Session singleton when a click happens, not stored in
 * the widget. When there are more than two addresses, the "to" row opens OrderAddressesSheet
 * instead. That sheet lists positions from 2 onward, lets the user delete or add addresses, and is
 * created once and then reused. The fragment property must be assigned before the user clicks
 * anything, because every handler calls it.
 */
package lime.taxi.key.lib.ngui.widgets

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import lime.taxi.key.id52.R
import lime.taxi.key.lib.LibResources.ViewIds
import lime.taxi.key.lib.dao.ComposingOrderData
import lime.taxi.key.lib.ngui.KeyboardDialogFragment
import lime.taxi.key.lib.ngui.OrderMainFragment
import lime.taxi.key.lib.ngui.address.NullAddress
import lime.taxi.key.lib.ngui.map.SnackbarHelper
import lime.taxi.key.lib.service.Session

class OrderAddressesWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {


    private var viewCache: HashMap<Int, View>? = null

    private val colorDefault: Int by lazy { resources.getColor(R.color.frm_order_primary_color) }
    /**
     * Filled by tintPlusIcon from the theme's textColorSecondary, or Black when the theme does not
     * define it.
     */
    private var secondaryColor = 0

    lateinit var fragment: OrderMainFragment

    /**
     * Created on the first "to" click that finds more than two addresses, then reused for every
     * later show.
     */
    private var orderSheet: OrderAddressesSheet? = null

    private val greyColor = context.resources.getColor(R.color.grey_400)

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.order_addresses_widget, this)

        // Listeners and the icon tint are applied here, right after inflating, because both look
        // up child views by id.
        setupClickListeners()
        tintPlusIcon()
    }

    @SuppressLint("ResourceType")
    fun tintPlusIcon() {
        // A null attribute set with defaults of 0 resolves the attribute from the context's theme
        // only, and index 0 of the result is textColorSecondary.
        val ta = context!!.obtainStyledAttributes(null, intArrayOf(android.R.attr.textColorSecondary), 0, 0)
        secondaryColor = ta.getColor(0, resources.getColor(R.color.Black))

        val plusImage = findCachedView(ViewIds.ivPlus) as ImageView
        val drawable = plusImage.drawable
        drawable.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN)
        // Returns the TypedArray for reuse once the colour has been read.
        ta.recycle()
    }

    /**
     * Drops a trailing empty slot only when at least three addresses exist. [A, B, empty] becomes
     * [A, B], while [A, empty] is kept so the from/to pair survives. getNthIdent(size) yields the
     * last address's ident.
     */
    fun removeEmptyLastAddress(orderData: ComposingOrderData) {
        if (orderData.addressList.size > 2
            && orderData.addressList.last() is NullAddress
        ) {
            orderData.deleteAddress(orderData.getNthIdent(orderData.addressList.size))
        }
    }

    /**
     * Position 1 fills the "from" line. Positions 2..n are joined into a single "to" string, which
     * is written only at the last position. For [A, B, C], "from" shows A and "to" shows B ➞ C.
     * With a single address the "to" line is left unchanged. The "to" colour is set once per
     * destination, so the last destination's colour wins.
     */
    fun updateAddressViews(orderData: ComposingOrderData) {
        val sbTo = StringBuilder()

        for (i in 1 .. orderData.addressList.size) {
            val orderAddress = orderData.getAddressByIdent(orderData.getNthIdent(i))
            if (i == 1) {
                val fromFirstLine = if (orderAddress.address is NullAddress) {
                    (findCachedView(ViewIds.tvFromFirstLine) as TextView).setTextColor(greyColor)
                    context.getString(R.string.address_from_not_specified)
                } else {
                    (findCachedView(ViewIds.tvFromFirstLine) as TextView).setTextColor(colorDefault)
                    orderAddress.address.toAddressItem().subtitle
                }

                (findCachedView(ViewIds.tvFromFirstLine) as TextView).text = fromFirstLine
                (findCachedView(ViewIds.tvFromSecondLine) as TextView).visibility = View.GONE

            } else {
                val toFirstLine = if (orderAddress.address is NullAddress) {
                    (findCachedView(ViewIds.tvToFirstLine) as TextView).setTextColor(greyColor)
                    context.getString(R.string.address_to_not_specified)
                } else {
                    (findCachedView(ViewIds.tvToFirstLine) as TextView).setTextColor(colorDefault)
                    orderAddress.address.toAddressItem().subtitle
                }

                sbTo.append(toFirstLine)
                if (i != orderData.addressList.size) {
                    // The arrow separator goes between destinations and is never placed after the
                    // last one.
                    sbTo.append(" \u279e ")
                } else {
                    (findCachedView(ViewIds.tvToFirstLine) as TextView).text = sbTo
                }
            }
        }
    }

    private fun setupClickListeners() {
        (findCachedView(ViewIds.llFrom) as LinearLayout).setOnClickListener {
            fragment.requestAddresses(1)
        }

        (findCachedView(ViewIds.llTo) as LinearLayout).setOnClickListener {
            val orderData = Session.getInstance().appState.COMPOSINGORDER.composingOrderData
            // With more than two addresses the destinations are edited through the sheet.
            // Otherwise position 2 is requested directly.
            if (orderData.addressList.size > 2) {
                val supportFragmentManager = fragment.activity!!.supportFragmentManager

                if (orderSheet == null) {
                    val ab = OrderAddressesSheet()
                    ab.fragment = fragment
                    orderSheet = ab
                }

                orderSheet?.show(
                    supportFragmentManager, "bottomSheetOrderAddressFragment"
                )
            } else {
                fragment.requestAddresses(2)
            }
        }

        (findCachedView(ViewIds.llAdd) as LinearLayout).setOnClickListener {
            val orderData = Session.getInstance().appState.COMPOSINGORDER.composingOrderData
            // If the last slot is still empty, the click is redirected to the "to" row instead of
            // adding a second empty slot.
            val orderAddress = orderData.getAddressByIdent(orderData.getNthIdent(orderData.addressList.size))
            if (orderAddress.address is NullAddress) {
                (findCachedView(ViewIds.llTo) as LinearLayout).callOnClick()
                return@setOnClickListener
            }
            // A null result means no more addresses may be added, so an error snackbar is shown.
            // Otherwise the newly added last position is opened for editing.
            val ownerAddressIdent = orderData.addAddress()
            if (ownerAddressIdent != null) {
                fragment.requestAddresses(orderData.addressList.size)
            } else {
                SnackbarHelper.showErrorResId(findCachedView(ViewIds.llAdd) as LinearLayout, R.string.not_allowed_add_new_address)
            }
        }
    }

    fun refreshOrderSheet() {
        // Only closes the sheet. Its rows are rebuilt by populateAddresses the next time it
        // resumes.
        orderSheet?.dismissAllowingStateLoss()
    }

    class OrderAddressesSheet: KeyboardDialogFragment(), AddressWithActionWidget.ActionObserver {

        /**
         * Captured when the sheet object is constructed. Because the widget reuses one sheet, this
         * reference stays the same across shows.
         */
        val orderData: ComposingOrderData = Session.getInstance().appState.COMPOSINGORDER.composingOrderData

        private var viewCache1: HashMap<Int, View>? = null
        lateinit var fragment: OrderMainFragment

        /**
         * The inflater is cloned with an AppTheme context so the sheet's layout is styled by that
         * theme.
         */
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.cloneInContext(ContextThemeWrapper(activity, R.style.AppTheme))
                .inflate(R.layout.bottom_sheet_order_addresses, container, false)

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            // A sheet the system recreates (a rotation) is handed no order screen, and frmRedirect opens its state's
            // screen anew: the sheet closes.
            if (!::fragment.isInitialized) {
                dismiss()
                return
            }

            (findView(ViewIds.btnAdd) as Button).setOnClickListener {
                // On success the new last position is opened for editing and the sheet closes.
                // When adding is refused, the list is rebuilt in place.
                val nextOrderAddress = orderData.addAddress()
                if (nextOrderAddress != null) {
                    fragment.requestAddresses(orderData.addressList.size)
                    dismiss()
                } else {
                    populateAddresses()
                }
            }
        }

        override fun onResume() {
            super.onResume()
            // Rebuilding on every resume keeps the rows in step with changes made while the sheet
            // was hidden.
            populateAddresses()
        }

        private fun populateAddresses() {
            // one address slot per character of the idents string
            val maxAddresses = context!!.resources.getString(R.string.adr_title_idents).length

            // If the idents string has 4 characters, the add button shows for up to 3 addresses
            // and hides at 4.
            if (orderData.addressList.size < maxAddresses) {
                (findView(ViewIds.btnAdd) as Button).visibility = View.VISIBLE
            } else {
                (findView(ViewIds.btnAdd) as Button).visibility = View.GONE
            }

            (findView(ViewIds.llAdressWithAction) as LinearLayout).removeAllViews()

            // Position 1 is the pickup address and is not listed. With a single address, the range
            // 2..1 is empty and no rows are added.
            for (i in 2..orderData.addressList.size) {
                val ident = orderData.getNthIdent(i)
                val orderAddress = orderData.getAddressByIdent(ident)

                val addressText = AddressWithActionWidget(context!!)
                // Each row keeps its ident for deletion and its 1-based position for editing. Both
                // come back through the observer callbacks below.
                addressText.bind(orderAddress, ident, i)
                addressText.actionObserver = this
                (findView(ViewIds.llAdressWithAction) as LinearLayout).addView(addressText)
            }
        }

        override fun onAddressClicked(idx: Int) {
            fragment.requestAddresses(idx)
            dismiss()
        }

        override fun onActionClicked(ident: String) {
            // The sheet closes once fewer than two addresses remain, after the list has been
            // rebuilt.
            orderData.deleteAddress(ident)
            populateAddresses()

            if (orderData.addressList.size < 2) {
                dismiss()
            }
        }

        override fun onDestroyView() {
            super.onDestroyView()
            // Cached views belong to the destroyed hierarchy, so clearing them forces fresh
            // lookups when the view is created again.
            clearViewCache()
        }

        override fun clearViewCache() {
            viewCache1?.clear()
        }

        override fun findView(viewId: Int): View? {
            if (viewCache1 == null) viewCache1 = HashMap()
            var v = viewCache1!![viewId]
            if (v == null) {
                // Returns null, without caching anything, while the sheet has no view.
                val root = view ?: return null
                v = root.findViewById<View>(viewId)
                viewCache1!![viewId] = v
            }
            return v
        }
    }

    /**
     * Same lookup-once cache as in the sheet, but it searches this widget's own children.
     */
    fun findCachedView(viewId: Int): View? {
        if (viewCache == null) viewCache = HashMap()
        var v = viewCache!![viewId]
        if (v == null) {
            v = findViewById<View>(viewId)
            viewCache!![viewId] = v
        }
        return v
    }

}
