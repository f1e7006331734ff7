/*
 * Shows address suggestions in a RecyclerView and turns taps and typed text into background tasks
 * posted through the SuggestView parent. Typed text goes through search, which waits 500 ms and
 * then posts a street search. A tapped row goes through selectDetails, which fills the query,
 * posts an exact address search, or stores and opens an address. Results return in
 * postDelayedAction, sorted by task type, and replace the whole list through setItems. The pending
 * ids link each result to the request that is still current.
 */
package lime.taxi.key.lib.ngui.address.suggest

import android.os.Handler
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import lime.taxi.key.id52.R
import lime.taxi.key.lib.ngui.AddressItemWidget
import lime.taxi.key.lib.ngui.address.AbstractAddress
import lime.taxi.key.lib.ngui.address.AddressDisplay
import lime.taxi.key.lib.ngui.address.BaseAddress2
import lime.taxi.key.lib.ngui.address.CustomMapAddress
import lime.taxi.key.lib.ngui.address.YandexAddress
import lime.taxi.key.lib.ngui.address.item.AddressRecord
import lime.taxi.key.lib.ngui.address.item.AddressSuggestion
import lime.taxi.key.lib.ngui.address.item.OtherAddressItem
import lime.taxi.key.lib.ngui.suggest.MapSearchMode
import lime.taxi.key.lib.service.Session
import lime.taxi.key.lib.service.task.AddressSearchTask
import lime.taxi.key.lib.service.task.AddressSuggestTask
import lime.taxi.key.lib.service.task.StreetSearchTask

class SuggestAdapter4(parent: SuggestView) : SuggestList(parent) {
    private val session = Session.getInstance()
    private val addressProvider = session.getSettings().getAddressProvider()

    private var items: List<AddressDisplay> = ArrayList()
    /**
     * Built without a Looper argument, so it posts to the thread that creates the adapter; search
     * uses it to delay street searches.
     */
    private val handler = Handler()
    private val holders = ArrayList<SuggestHolder>()

    /**
     * Replaces the list as a whole, and notifyDataSetChanged redraws every row.
     */
    private fun setItems(new: List<AddressDisplay>) {
        items = new
        notifyDataSetChanged()
    }

    private fun getItem(position: Int): AddressDisplay = items[position]

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = LayoutInflater.from(parent.context)
                .inflate(R.layout.suggest_address_history_item, parent, false) as FrameLayout
        return SuggestHolder(layout).also { holders.add(it) }
    }

    override fun setFavorite(address: BaseAddress2?, favorite: Boolean) {
        setLoading(favorite)
    }

    override fun getItemCount(): Int = items.size

    /**
     * The safe cast skips any holder that is not a SuggestHolder, leaving it unbound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? SuggestHolder)?.bindItem(getItem(position))
    }

    inner class SuggestHolder(private val v: ViewGroup) : RecyclerView.ViewHolder(v) {

        fun bindItem(suggestItem: AddressDisplay) {
            // Holders are recycled, so the widget from an earlier item is cleared first; otherwise
            // the widgets would pile up in the same frame.
            v.removeAllViews()
            val widget = AddressItemWidget.create(v.context, suggestItem)
            // the chevron marks items that lead to a further step
            if (suggestItem is OtherAddressItem || suggestItem !is AddressSuggestion) {
                // With focus, every item that is not a plain suggestion gets a chevron; without
                // focus, only street records get one.
                if (!parent.isFocused()) {
                    if ((suggestItem as? AddressRecord)?.city == "street") {
                        widget.setChevronIcon(v.context.resources.getDrawable(R.drawable.ic_chevron_right_black_18dp))
                    }
                } else {
                    widget.setChevronIcon(v.context.resources.getDrawable(R.drawable.ic_chevron_right_black_18dp))
                }
            }
            v.addView(widget)
            v.setOnClickListener {
                // The position is read when the click happens, not when the row is bound, so a
                // click on a row that is being removed (NO_POSITION) is ignored.
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) selectDetails(getItem(position), null)
            }
        }
    }

    /**
     * A non-null address takes priority over the item. The address is stored, its title and
     * subtitle are shown joined by one space and trimmed, so an empty subtitle leaves just the
     * title, and suggestions around it are requested.
     */
    override fun selectDetails(suggestItem: AddressDisplay?, address: AbstractAddress?) {
        if (address != null) {
            addressProvider.setAddress(address)
            parent.setText((addressProvider.getAddress().toAddressItem().title + " " +
                    addressProvider.getAddress().toAddressItem().subtitle).trim())
            selectAddress(addressProvider.getAddress())

            return
        }

        if (suggestItem is AddressSuggestion) {
            // A plain suggestion's text is attached as a comment to the stored address, and that
            // address is opened.
            addressProvider.withComment(suggestItem.text)
            parent.openAddress(addressProvider.getAddress())

        } else if (suggestItem is OtherAddressItem) {
            parent.notifyDataChanged()
        } else {
            // Any other item is handled as an AddressRecord.
            val addrRec = suggestItem as AddressRecord
            val detail = addrRec.formatLabel()
            if (addrRec.city == "street") {
                // For a street, the query becomes the label plus a comma, for example "Lenina"
                // becomes "Lenina, ". withCallback is false and no search task is posted here.
                parent.setQueryText(detail + ", ", false)
            } else {
                parent.setText(detail)
                parent.setVisibility(View.VISIBLE)

                // The id blocks delayed street searches in search until postDelayedAction gets
                // this task's result and clears it.
                pendingQueryId = parent.postTask(AddressSearchTask(detail))
            }
        }
    }

    override fun onAddressSelected(address: AbstractAddress?) {
        // A null address does nothing.
        if (address != null) {
            if (address is CustomMapAddress) {
                addressProvider.setAddress(address)
                parent.notifyDataChanged()
            } else if (address is YandexAddress && parent.isFocused() && TextUtils.isEmpty(address.comment)) {
                selectAddress(address)
            } else {
                parent.openAddress(address)
            }
        }
    }

    private var pendingQueryId: Int? = null
    private val exactType = "exact"

    override fun search(value: String, address: AbstractAddress?) {
        // Text shorter than minCharacters does nothing, and an earlier delayed search stays
        // scheduled.
        if (value.length < minCharacters) return
        // Clears any earlier delayed search, so only the last call within 500 ms runs: typing "ab"
        // then "abc" within that time searches only "abc".
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({
            if (pendingQueryId == null) {
                searchStreets(value)
            }
        }, 500)
    }

    private var pendingStreetId: Int? = null

    private fun searchStreets(value: String) {
        parent.setVisibility(View.VISIBLE)
        // Only the newest street task is remembered, so results from older ones are dropped in
        // postDelayedAction.
        pendingStreetId = parent.postTask(StreetSearchTask(value))
    }

    /**
     * Stores the address, switches the parent to map search mode and posts a suggestion request
     * for it.
     */
    private fun selectAddress(address: AbstractAddress) {
        addressProvider.setAddress(address)
        parent.setVisibility(View.VISIBLE)
        parent.setSearchKind(MapSearchMode)
        parent.postTask(AddressSuggestTask(address, false))
    }

    override fun postDelayedAction(id: Int, task: Runnable) {

        if (task is StreetSearchTask) {
            // A street result is used only if its id matches the newest request; a stale result
            // also leaves visibility unchanged.
            if (pendingStreetId != null && id == pendingStreetId) {
                parent.setVisibility(View.GONE)
                task.results?.let { setItems(it) }
            }
        }

        if (task is AddressSearchTask) {

            // Address search results are not matched by id, and handling any of them clears
            // pendingQueryId, which allows street searches again.
            parent.setVisibility(View.GONE)

            pendingQueryId = null
            val addresses = task.addresses
            var done = false
            if (addresses != null) {
                for (address in addresses) {
                    // the first exact house, airport or railway match is taken
                    if (
                        (address.kind == "house" && address.label != null && address.label == exactType) ||
                                (address.kind == "airport") ||
                                ((address.kind == "railway") || (address.kind == "railway station"))
                            ) {
                        // Because && binds tighter than ||, this means: the parent is searchable,
                        // or the address has no content while the parent has focus. In that case
                        // suggestions are requested; otherwise the address is opened at once.
                        if (!address.hasContent() && parent.isFocused() || parent.isSearchable()) {
                            selectAddress(address)
                        } else {
                            addressProvider.setAddress(address)
                            parent.openAddress(addressProvider.getAddress())
                        }
                        done = true
                        break
                    }
                }
            }

            if (!done) {
                // When no match is found, the message is shown only while session.isAltaiOn() is
                // false.
                if (!session.isAltaiOn()) {
                    parent.showMessage(R.string.suggest_please_specify_request)
                }
            }
        }

        if (task is AddressSuggestTask) {
            parent.setVisibility(View.GONE)

            // The results are copied and then get an OtherAddressItem footer, which selectDetails
            // handles by notifying the parent.
            val sources = ArrayList(task.results)
            this.setItemsWithFooter(sources)
        }
    }

    private fun setItemsWithFooter(sources: List<AddressDisplay>) {
        val updated = ArrayList(sources)
        updated.add(OtherAddressItem())
        setItems(updated)
    }

    @Suppress("UNCHECKED_CAST")
    override fun showResults(list: List<Any>) {
        // A null list becomes empty. The unchecked cast does not check the elements, so a wrong
        // element type fails only when its row is bound.
        setItems(list as List<AddressDisplay>? ?: ArrayList())
    }

    override fun isSearching(): Boolean = false

    override fun setLoading(b: Boolean) {
    }

    companion object
}
