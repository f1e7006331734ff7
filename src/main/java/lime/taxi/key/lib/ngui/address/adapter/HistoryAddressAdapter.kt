/*
 * Shows address history records in a RecyclerView, each row a FrameLayout refilled with a
 * ListItemAddressWidget on every bind. Assigning addresses replaces the list and refreshes all
 * rows. A tap goes to clickItem through a debounced listener. A long press opens a context menu
 * whose items, chosen by the record's favorite and null-address state, call clickMenu. The host's
 * isHistoryEnabled flag affects which addresses are drawn as empty.
 */
package lime.taxi.key.lib.ngui.address.adapter

import android.text.TextUtils
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import lime.taxi.key.id52.R
import lime.taxi.key.lib.ngui.ListItemAddressWidget
import lime.taxi.key.lib.ngui.address.HistoryAddressRec
import lime.taxi.key.lib.ngui.address.LimeAddress
import lime.taxi.key.lib.ngui.address.NullAddress
import lime.taxi.key.lib.ngui.suggest.OnClickHistoryAddressContextMenu
import lime.taxi.key.lib.ngui.suggest.OnClickHistoryAddressItem
import lime.taxi.key.lib.ngui.utils.debounce.setDebouncedClickListener

class HistoryAddressAdapter(val parent: IParentToHistotyAdapter,
                            val clickMenu: OnClickHistoryAddressContextMenu,
                            val clickItem: OnClickHistoryAddressItem)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The setter calls notifyDataSetChanged only when a new list is assigned; changing the
     * contents of an already assigned list does not refresh the rows.
     */
    var addresses: List<HistoryAddressRec> = arrayListOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemCount(): Int {
        return addresses.size
    }

    fun getAddress(position: Int): HistoryAddressRec {
        return addresses[position]
    }

    private var holders = mutableListOf<HistoryAddrHolder>()


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HistoryAddrHolder -> {
                holder.bind(getAddress(position))
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // The item layout's root must be a FrameLayout, or the cast below throws
        // ClassCastException.
        val fi = inflater.inflate(R.layout.suggest_address_history_item, parent, false)
        val fl = fi as FrameLayout

        val holder = HistoryAddrHolder(fl)
        holders.add(holder)
        return holder
    }

    inner class HistoryAddrHolder : RecyclerView.ViewHolder,
                                    View.OnCreateContextMenuListener {

        constructor(v: ViewGroup) : super(v) {
            container = v
            container.setOnCreateContextMenuListener(this)
        }

        private val container: ViewGroup


        override fun onCreateContextMenu(menu: ContextMenu,
                                         v: View?,
                                         menuInfo: ContextMenu.ContextMenuInfo?) {

            val pos = adapterPosition
            val address = addresses[pos]

            // A favorite or null-address record in the last position gets no menu items: with 5
            // records, a favorite at index 4 returns here, while one at index 3 gets the
            // remove-favorite item.
            if ((address.isFavorite || address.address is NullAddress)
                && pos == addresses.size - 1) {

                return
            }

            // Favorite and null-address records only offer removal from favorites; every other
            // record offers adding to favorites and plain deletion.
            if (address.isFavorite || address.address is NullAddress) {
                val miRemove = menu.add(Menu.NONE,
                                        R.id.menu_pre_favorite_delete,
                                        Menu.NONE,
                                        container.resources.getString(R.string.menu_pre_favorite_delete_title))
                miRemove.setOnMenuItemClickListener {
                    clickMenu.onFavoriteDelete(address)
                    true
                }
            }
            else {
                val miFav = menu.add(Menu.NONE,
                                     R.id.menu_pre_favorite_add,
                                     Menu.NONE,
                                     container.resources.getString(R.string.menu_pre_favorite_add_title))
                miFav.setOnMenuItemClickListener {
                    clickMenu.onFavoriteAdd(address)
                    true
                }

                val miRemove = menu.add(Menu.NONE,
                                        R.id.menu_pre_delete,
                                        Menu.NONE,
                                        container.resources.getString(R.string.menu_pre_delete_title))
                miRemove.setOnMenuItemClickListener {
                    clickMenu.onDelete(address)
                    true
                }
            }
        }

        // Decides whether the address is shown the same way as an empty one
        private fun showAsEmpty(address: LimeAddress): Boolean {

            // A building or city is drawn normally when emptyDetail is false. A place is drawn
            // normally when its info reports no detail or emptyDetail is false. Any other type is
            // drawn as empty. For example, with history enabled and a blank detail, a building is
            // drawn as empty, but a place whose info has no detail is still drawn normally.
            val types = address.info.getType();

            // emptyDetail can only be true when the host reports history enabled, so with history
            // disabled every building, place or city is drawn normally.
            val emptyDetail = parent.isHistoryEnabled() && TextUtils.isEmpty(address.detail)

            if (types == "building" && !emptyDetail) {
                return false;
            }

            if (types == "place" && (!address.info.getHasDetail() || !emptyDetail)) {
                return false;
            }

            if (types == "city" && !emptyDetail) {
                return false;
            }

            return true;
        }

        fun bind(addr: HistoryAddressRec) {
            // Clearing the frame first keeps a recycled holder from showing the previous record's
            // widget next to the new one.
            container.removeAllViews()

            val addrWg: ListItemAddressWidget
            val address = addr.address;
            // Null and sparse LimeAddress records go through obtain with no view to reuse; all
            // others get their widget from create.
            if ((address is NullAddress || (address is LimeAddress && showAsEmpty(address)))) {
                addrWg = ListItemAddressWidget.obtain(container.getContext(), addr.display, null);
            }
            else {
                addrWg = ListItemAddressWidget.create(container.getContext(), addr.display)
            }

            addrWg.setIcon(ContextCompat.getDrawable(container.getContext(), R.drawable.ic_suggest_comment ))

            container.addView(addrWg)

            // The listener is set again on each bind, so the callback receives the record now
            // shown rather than the one bound earlier.
            setDebouncedClickListener(container)
            { clickItem.onItemClick(addr) }
        }
    }

}
