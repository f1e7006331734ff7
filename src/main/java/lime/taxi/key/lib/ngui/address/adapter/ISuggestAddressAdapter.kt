/*
 * Base for RecyclerView adapters that show address suggestions. It keeps the host callbacks in
 * parent and declares the hooks subclasses supply for loading state, item lists, text changes,
 * picked or selected addresses and delayed searches.
 */
package lime.taxi.key.lib.ngui.address.adapter

import android.support.v7.widget.RecyclerView
import lime.taxi.key.id52.R
import lime.taxi.key.lib.ngui.ClientApplication
import lime.taxi.key.lib.ngui.address.Address
import lime.taxi.key.lib.ngui.address.IAddressListItem
import lime.taxi.key.lib.ngui.address.BaseAddress2

abstract class ISuggestAddressAdapter(val parent: IParentToSuggestAdapter) :

    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    abstract fun isSuggestVisible(): Boolean
    abstract fun setLoading( isLoading: Boolean )
    abstract fun setItems( list: List<Any>)

    abstract fun bindLimeAddress(addImpl: BaseAddress2, currAddr: Boolean)

    abstract fun onAddressTextChanged(text: String?, address: Address)
    abstract fun onAddressPicked(address: Address)
    abstract fun onAddressSelected(item: IAddressListItem, address: Address)

    abstract fun scheduleSearch(delay: Int, task: Runnable)

    companion object {
        // Read from the search_min_characters resource through the ClientApplication instance,
        // which must exist when the companion is first used; only this class can reassign it.
        var minCharacters: Int = ClientApplication.getInstance().getResources().getInteger(R.integer.search_min_characters)
            private set
    }
}
