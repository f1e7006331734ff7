/*
 * Drives an address suggestion list for a RecyclerView. Typed text is debounced into an
 * AddressSearchTask2, and the result fills the list. Tapping a row either opens the address,
 * refreshes the parent, or starts an AddressLookupTask2. A resolved address goes into an
 * AddressSuggestTask, whose results are shown with an OtherAddressItem footer. Every task is
 * posted through parent.postTask, and its completion comes back through postDelayedAction. The
 * parent view is made visible when most tasks are posted and set to GONE when they finish.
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
import lime.taxi.key.lib.ngui.address.item.AddressEntry
import lime.taxi.key.lib.ngui.address.item.AddressSuggestion
import lime.taxi.key.lib.ngui.address.item.OtherAddressItem
import lime.taxi.key.lib.ngui.address.source.AddressSource
import lime.taxi.key.lib.ngui.suggest.MapSearchMode
import lime.taxi.key.lib.service.Session
import lime.taxi.key.lib.service.task.AddressLookupTask2
import lime.taxi.key.lib.service.task.AddressSearchTask2
import lime.taxi.key.lib.service.task.AddressSuggestTask

class SuggestAdapter2(parent : SuggestView) : SuggestList(parent) {

    /**
     * The provider is read from the session settings once, in init. Later changes to the settings
     * are not seen by this adapter.
     */
    private val session = Session.getInstance()
    private val addressProvider : AddressSource
    /**
     * Holds the id of the latest posted search. Only a finished task with this id may replace the
     * items.
     */
    private var requestId : Int? = null
    /**
     * Non-null while an AddressLookupTask2 is pending. Debounced searches are skipped until its
     * completion resets it to null.
     */
    private var googleRequestId : Int? = null
    private val handler = Handler()
    private var items : List<AddressDisplay> = mutableListOf()
    private var viewHolders : MutableList<SuggestViewHolder> = mutableListOf()

    init {
        val settings = session.settings
        addressProvider = settings.addressProvider
    }

    private fun setItems(items : List<AddressDisplay>) {
        this.items = items
        // The list is swapped by reference and every row is rebound.
        notifyDataSetChanged()
    }

    private fun getItem(i : Int) : AddressDisplay {
        return items[i]
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.suggest_address_history_item, parent, false)
        val viewHolder = SuggestViewHolder(view as FrameLayout)
        viewHolders.add(viewHolder)
        return viewHolder
    }

    override fun setFavorite(address: BaseAddress2?, favorite: Boolean) {
        setLoading(favorite)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is SuggestViewHolder -> holder.bind(getItem(position))
        }
    }

    inner class SuggestViewHolder(v: ViewGroup) : RecyclerView.ViewHolder(v) {
        private val container: ViewGroup

        init {
            this.container = v
        }

        fun bind(suggestItem: AddressDisplay) {
            // Holders are recycled, so the previous widget must be removed before adding a new
            // one. Otherwise children would stack up.
            container.removeAllViews()
            val child = AddressItemWidget.create(container.context, suggestItem)

            // A chevron marks items that lead to a further selection step
            if (suggestItem is OtherAddressItem || suggestItem !is AddressSuggestion) {
                when {
                    // While the parent is focused, every matching item gets the chevron. When
                    // unfocused, only AddressEntry rows noted "street" get it.
                    parent.isFocused() -> child.setChevronIcon(container.context.resources.getDrawable(R.drawable.ic_chevron_right_black_18dp))
                    suggestItem is AddressEntry && suggestItem.note == "street" -> {
                        child.setChevronIcon(container.context.resources.getDrawable(R.drawable.ic_chevron_right_black_18dp))
                    }
                }
            }

            container.addView(child)
            container.setOnClickListener {
                // The position is read at click time, so it reflects later list changes.
                // NO_POSITION, seen while a row is being removed or laid out, is ignored.
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) selectDetails(getItem(position), null)
            }
        }
    }

    override fun selectDetails(display: AddressDisplay?, address: AbstractAddress?) {
        if (address != null) {
            addressProvider.setAddress(address)
            // The text is detail plus key, trimmed. For example, detail "" and key "Main 5" gives
            // " Main 5", which becomes "Main 5".
            var text = addressProvider.address.toAddressItem().detail
            text += " " + addressProvider.address.toAddressItem().key

            parent.setText(text.trim())
            selectAddress(addressProvider.address)
        }
        else {
            if (display is AddressSuggestion) {
                addressProvider.withComment(display.text)
                parent.openAddress(addressProvider.address)
            }
            else if (display is OtherAddressItem) {
                parent.notifyDataChanged()
            }
            else {
                // Any display that is not an AddressSuggestion or an OtherAddressItem must be an
                // AddressEntry. Null or another type throws here.
                val entry = display as AddressEntry
                val query = entry.formatAddress()
                parent.setQueryText(query, false)
                parent.setVisibility(View.VISIBLE)
                // Storing the id blocks pending searches in search() until the lookup completes.
                this.googleRequestId = parent.postTask(AddressLookupTask2(entry.fullName))
            }
        }
    }

    override fun onAddressSelected(address: AbstractAddress?) {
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

    override fun search(value: String, address: AbstractAddress?) {
        // Returning early does not cancel a search already queued, so a search for earlier, longer
        // text can still run.
        if (value.length < minCharacters) {
            return
        }

        // Debounce input; skip the search while a lookup is still pending
        handler.removeCallbacksAndMessages(null)
        val searchRunnable = Runnable {
            // The check runs when the runnable fires, not when it is posted.
            if (googleRequestId == null) {
                startSearch(value)
            }
        }
        handler.postDelayed(searchRunnable,500)
    }

    private fun startSearch(value: String) {
        parent.setVisibility(View.VISIBLE)
        this.requestId = parent.postTask(AddressSearchTask2(value))
    }

    private fun selectAddress(address: AbstractAddress) {
        addressProvider.setAddress(address)
        parent.setVisibility(View.VISIBLE)
        parent.setSearchKind(MapSearchMode)
        parent.postTask(AddressSuggestTask(address, false))
    }

    override fun postDelayedAction(id: Int, task: Runnable) {
        if (task is AddressSearchTask2 ) {
            // Stale searches are dropped. If search 3 finishes after search 4 was posted, its
            // results are ignored.
            if (this.requestId != null && id == requestId) {
                parent.setVisibility(View.GONE)
                val results = (task as AddressSearchTask2).results
                if (results != null) {
                    setItems(results)
                }
            }
        }

        // Completion is not matched against googleRequestId. Any finished lookup clears it and
        // re-enables searching.
        if (task is AddressLookupTask2) {
            parent.setVisibility(View.GONE)
            this.googleRequestId = null
            val p = (task as AddressLookupTask2).place
            if (p != null) {
                // Places of kind "street" are not selected. The query is refilled as "locality,
                // street, " and the user is prompted to type more.
                if (p.kind != "street") {
                    // The place is selected when it has no content and the parent is focused, or
                    // whenever the parent is searchable. Otherwise it is stored and opened
                    // directly.
                    if ((!p.hasContent() && parent.isFocused()) || parent.isSearchable()) {
                        this.selectAddress(p)
                    } else {
                        addressProvider.setAddress(p)
                        parent.openAddress(addressProvider.address)
                    }
                    return
                }

                val query : String = p.formatLocality() + ", " + p.formatStreetAddress() + ", "
                parent.setQueryText(query, false)
                parent.showMessage(R.string.suggest_please_specify_request)
            }
            else {
                parent.showMessage(R.string.suggest_please_specify_request)
            }
        }

        if (task is AddressSuggestTask) {
            parent.setVisibility(View.GONE)
            // The suggestion results arrive here after selectAddress posts the task.
            val results = ArrayList((task as AddressSuggestTask).results)
            appendHistoryFooter(results)
        }
    }

    override fun showResults(items: List<Any>) {
        // Every element must be an AddressDisplay. The cast is unchecked, so a wrong element fails
        // later in getItem or bind, not here.
        setItems(items as List<AddressDisplay>)
    }

    override fun isSearching(): Boolean {
        return false
    }

    override fun setLoading(loading: Boolean) {
    }

    private fun appendHistoryFooter(results: List<AddressDisplay>) {

        val list = ArrayList(results)
        // The footer is always the last row. Tapping it calls parent.notifyDataChanged through
        // selectDetails.
        list.add (OtherAddressItem())

        setItems(list)
    }

    companion object
}
