/*
 * Shows a list of AddressHolder suggestions in a RecyclerView. Each row is a FrameLayout whose
 * single child is rebuilt on every bind as an AddressItemWidget. A tap forwards the holder to
 * SuggestCallback.onResult, and a long-press context menu offers favorite actions through
 * SuggestListener. The list is replaced as a whole by setItems, which redraws every row. The
 * context menu reads the current list by adapter position, so it sees whatever setItems last
 * supplied.
 */
package lime.taxi.key.lib.ngui.address.suggest

import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import lime.taxi.key.id52.R
import lime.taxi.key.lib.ngui.AddressItemWidget
import lime.taxi.key.lib.ngui.address.AddressDisplay
import lime.taxi.key.lib.ngui.address.AddressHolder
import lime.taxi.key.lib.ngui.address.BaseAddress2
import lime.taxi.key.lib.ngui.address.NullAddress
import lime.taxi.key.lib.ngui.suggest.SuggestCallback
import lime.taxi.key.lib.ngui.suggest.SuggestListener

class SuggestAdapter(
    val parent: Focusable,
    val clickMenu: SuggestListener,
    val clickItem: SuggestCallback
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Starts empty and is only ever replaced, never modified in place.
     */
    private var items: List<AddressHolder> = mutableListOf()
    /**
     * Every holder created in onCreateViewHolder is appended here and kept.
     */
    private var holders = mutableListOf<ItemViewHolder>()

    fun getItems() = items

    fun setItems(items: List<AddressHolder>) {
        this.items = items
        notifyDataSetChanged()
    }

    fun getItem(position: Int) = items[position]

    inner class ItemViewHolder(private val container: ViewGroup) : RecyclerView.ViewHolder(container), View.OnCreateContextMenuListener {
        fun bind(address: AddressHolder) {
            // A recycled container still holds the widget from its previous bind, so it is cleared
            // first; otherwise widgets would pile up in one row.
            container.removeAllViews()
            // NullAddress always uses AddressItemWidget.bind, BaseAddress2 uses bind only when
            // isAllowed passes, and every other address type uses AddressItemWidget.create.
            val item = when (address.address) {
                is NullAddress -> AddressItemWidget.bind(container.context, address.toDisplayAddress() as AddressDisplay, null)
                is BaseAddress2 -> if (isAllowed(address.address as BaseAddress2)) AddressItemWidget.bind(container.context, address.toDisplayAddress() as AddressDisplay, null)
                                            else AddressItemWidget.create(container.context, address.toDisplayAddress() as AddressDisplay)
                else -> AddressItemWidget.create(container.context, address.toDisplayAddress() as AddressDisplay)
            }
            // The suggestion icon replaces whatever icon the chosen branch set.
            item.setIcon(container.context.resources.getDrawable(R.drawable.ic_suggest_comment))
            container.addView(item)
            // The listener is reassigned on each bind so a tap reports the holder currently shown,
            // not the one from an earlier bind.
            container.setOnClickListener { clickItem.onResult(address) }
        }

        // Detailed view is used for building, place and city only when the field is focused and there is no comment
        private fun isAllowed(address: BaseAddress2): Boolean {
            val type = address.info.type
            // True only when the parent field has focus and the comment is empty.
            val scip = parent.isFocused() && TextUtils.isEmpty(address.comment)
            // Types other than building, place and city always pass. A place also needs
            // info.hasDetail; for example a focused place with no comment but hasDetail false
            // fails, so the row uses create.
            return (!type.equals("building") || scip) &&
                    (!type.equals("place") || address.info.hasDetail && scip) &&
                    (!type.equals("city") || scip)
        }

        init {
            container.setOnCreateContextMenuListener(this)
        }

        override fun onCreateContextMenu(menu: ContextMenu, view: View?, menuInfo: ContextMenu.ContextMenuInfo?) {
            // An item counts as selected when it is flagged isSelected or holds a NullAddress.
            val addr = getItems()[adapterPosition]
            val selected = addr.isSelected || addr.address is NullAddress
            // A selected item in the last position gets no menu at all.
            if (selected && adapterPosition == getItems().size - 1) return
            // A selected item gets one entry that calls onModeReset. Any other item gets two
            // entries: the add-favorite entry calls onModeCleared and the delete entry calls
            // onModeSelected.
            if (selected) {
                menu.add(0, R.id.menu_pre_favorite_delete, 0, container.resources.getString(R.string.menu_pre_favorite_delete_title)).setOnMenuItemClickListener {
                    clickMenu.onModeReset(addr)
                    true
                }
            } else {
                menu.add(0, R.id.menu_pre_favorite_add, 0, container.resources.getString(R.string.menu_pre_favorite_add_title)).setOnMenuItemClickListener {
                    clickMenu.onModeCleared(addr)
                    true
                }
                menu.add(0, R.id.menu_pre_delete, 0, container.resources.getString(R.string.menu_pre_delete_title)).setOnMenuItemClickListener {
                    clickMenu.onModeSelected(addr)
                    true
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Inflated with attachToRoot false because the RecyclerView attaches the row itself; the
        // layout root must be a FrameLayout or the cast throws.
        val view = inflater.inflate(R.layout.suggest_address_history_item, parent, false) as FrameLayout
        return ItemViewHolder(view).also { holders.add(it) }
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Only ItemViewHolder rows are bound, and onCreateViewHolder never creates any other kind.
        when(holder) {
            is ItemViewHolder -> holder.bind(getItem(position))
        }
    }
}
