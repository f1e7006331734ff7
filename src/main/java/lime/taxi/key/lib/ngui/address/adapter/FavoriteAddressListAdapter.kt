/*
 * Backs a ListView-style list of AddressHolder rows. Callers fill items directly, and getView
 * builds one widget per row from toDisplayAddress, wiring its click to actionClick with that row's
 * address and the row view.
 */
package lime.taxi.key.lib.ngui.address.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import lime.taxi.key.lib.ngui.ListItemWidget
import lime.taxi.key.lib.ngui.address.Address
import lime.taxi.key.lib.ngui.address.AddressHolder
import lime.taxi.key.lib.ngui.address.NullAddress

class FavoriteAddressListAdapter(private val context: Context,
                                 val actionClick: (Address, View) -> Unit)
    : BaseAdapter() {

    /**
     * Positions index straight into this list, and getItemId just returns the position.
     */
    val items: MutableList<AddressHolder> = arrayListOf()

    override fun getItem(position: Int): AddressHolder {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int = items.size

    override fun getView(position: Int, converted: View?, parent: ViewGroup?): View {

        val item = getItem(position)
        // Only NullAddress rows pass the recycled view to ListItemWidget.obtain; every other row
        // goes through create without it.
        val rep = if (item.address is NullAddress) {
            ListItemWidget.obtain(context, item.toDisplayAddress(), converted);
        }
        else {
            ListItemWidget.create(context, item.toDisplayAddress())
        }

        rep.setOnClickListener {
            actionClick(item.address, rep)
        }

        return rep
    }

}
