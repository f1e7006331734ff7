/*
 * Lists the composing order's addresses, starting at position 2, in a bottom sheet where each row
 * has an action that deletes it. Order data is fetched from the session on each access, so every
 * rebuild shows the latest additions and deletions. Tapping an address or adding one reports a
 * position to the target fragment and closes the sheet.
 */
package lime.taxi.key.lib.ngui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import kotlinx.android.synthetic.main.bottom_sheet_order_addresses.*
import lime.taxi.key.id52.R
import lime.taxi.key.lib.dao.AddressMapHelper
import lime.taxi.key.lib.dao.ComposingOrderData
import lime.taxi.key.lib.ngui.address.AbstractAddress
import lime.taxi.key.lib.ngui.utils.debounce.setDebouncedClickListener
import lime.taxi.key.lib.ngui.widgets.AddressWithActionWidget
import lime.taxi.key.lib.service.Session

class BottomSheetOrderAddressFragment : KeyboardDialogFragment(), AddressWithActionWidget.ActionObserver {

    /**
     * Read again from the session on every access rather than cached, so it always reflects the
     * current composing order.
     */
    private val orderData: ComposingOrderData
        get() = Session.getInstance().appState.COMPOSINGORDER.composingOrderData

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.bottom_sheet_order_addresses, container, false)
    }


    override fun onAddressClicked(idx: Int) {
        finishWithResult(idx)
    }

    private fun finishWithResult(id : Int) {
        val target = targetFragment
        // The position is sent as the result code under request code 3001 with no Intent, so the
        // target must read it from resultCode.
        target?.onActivityResult(3001, id ,null)
        dismiss()
    }


    override fun onResume() {
        super.onResume()
        populateAddressList()
    }

    override fun onActionClicked(ident: String) {
        orderData.deleteAddress(ident)

        populateAddressList()

        // close the sheet when two points are left and the point at index 2 is empty
        if(orderData.addressList.size==2) {
            // The cast yields null when the map has no entry for that ident, and then the sheet
            // stays open.
            val entryMent = orderData.addressMap[orderData.getNthIdent(2)] as AddressMapHelper.AddressForMainForm?
            if(entryMent?.address==AbstractAddress.NULL_ADDRESS) {
                dismiss()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        btnAdd.setDebouncedClickListener {
            val newIndex = orderData.addAddress()
            if(newIndex!=null) {
                // The list size is read after addAddress succeeded, so the target gets the count
                // that includes the new entry. A null result just refreshes the list.
                finishWithResult(orderData.addressList.size)
            } else {
                populateAddressList()
            }
        }
    }

    private fun populateAddressList() {
        // The character count of the adr_title_idents string is the cap on how many addresses may
        // exist; once the list reaches it, the add button hides.
        val minCount = requireContext().resources.getString(R.string.adr_title_idents).length

        if(orderData.addressList.size<minCount) {
            btnAdd.visibility = View.VISIBLE
        } else {
            btnAdd.visibility = View.GONE
        }

        // Rows are fully rebuilt, so stale widgets from deleted addresses never remain.
        llAddresses.removeAllViews()

        // Starts at position 2, so the first address is never listed; with fewer than two
        // addresses the range is empty and the sheet shows no rows.
        for(idx in (2..orderData.addressList.size)) {
            val ident = orderData.getNthIdent(idx)
            // Assumes every position up to the list size has an address, and throws if
            // getAddressByIdent returns null.
            val adr = orderData.getAddressByIdent(ident)!!
            val widget = AddressWithActionWidget(requireContext())
            widget.bind(adr,ident,idx)
            widget.actionObserver = this
            llAddresses.addView(widget)
        }


    }


}
