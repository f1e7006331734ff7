/*
 * Drives the address suggestion list: typed text is debounced and sent as a SuggestTask, and
 * finished tasks come back through scheduleSearch, which acts on each by its type. SuggestTask
 * results replace the list. A YandexSearchTask result auto-picks a matching address.
 * AddressListTask results are shown with an "other" row at the end. Row clicks go through
 * onAddressSelected, which fills the query for streets, starts a YandexSearchTask for other
 * suggestions, or selects the address. addressProvider.lastSelectedAddress carries the chosen
 * address between these steps.
 */
package lime.taxi.key.lib.ngui.address.adapter

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import lime.taxi.key.id52.R
import lime.taxi.key.lib.ngui.ListItemAddressWidget
import lime.taxi.key.lib.ngui.address.Address
import lime.taxi.key.lib.ngui.address.IAddressListItem
import lime.taxi.key.lib.ngui.address.LimeAddress
import lime.taxi.key.lib.ngui.address.MapAddress
import lime.taxi.key.lib.ngui.address.YandexAddress
import lime.taxi.key.lib.ngui.address.suggest.CommentSuggest
import lime.taxi.key.lib.ngui.address.suggest.CustomSuggestYandex
import lime.taxi.key.lib.ngui.address.suggest.ManualSuggest
import lime.taxi.key.lib.ngui.suggest.StateSuggest
import lime.taxi.key.lib.ngui.utils.debounce.setDebouncedClickListener
import lime.taxi.key.lib.service.AppServices
import lime.taxi.key.lib.service.tasks.AddressListTask
import lime.taxi.key.lib.service.tasks.SuggestTask
import lime.taxi.key.lib.service.tasks.YandexSearchTask

class SuggestYandexAddressAdapter(parent: IParentToSuggestAdapter) : ISuggestAddressAdapter(parent) {
    /**
     * Id returned by parent.scheduleTask for the latest SuggestTask. SuggestTask results with any
     * other runId are ignored, so a slow older response cannot overwrite a newer list.
     */
    private var suggestRequestId: Int? = null
    /**
     * Set while a YandexSearchTask is pending and cleared when its result arrives; while it is
     * set, debounced text changes schedule no suggestions.
     */
    private var addressRequestId: Int? = null

    /**
     * Compared with a house result's note to pick an exact match.
     */
    private val matchType = "exact"

    private val addressService = AppServices.getInstance()
    private val addressProvider = addressService.services.addressProvider
    // handler for delayed requests
    private val mainHandler = Handler(Looper.getMainLooper())

    // state
    private var items: List<IAddressListItem> = listOf<IAddressListItem>()
    private val holders = mutableListOf<SuggestAddrHolder>()


    private fun requestSuggestions(value: String) {
        // Status 0 is set whenever this adapter schedules a task, and 8 whenever scheduleSearch
        // handles a result.
        parent.setSearchStatus(0)
        suggestRequestId = parent.scheduleTask(SuggestTask(value))
    }

    /**
     * Replaces the whole list and rebinds every row, not just the changed ones.
     */
    private fun setItems3(items: List<IAddressListItem>) {
        this.items = items
        notifyDataSetChanged()
    }

    /**
     * The address is ignored; only the loading flag is passed on, to a setLoading that does
     * nothing.
     */
    override fun bindLimeAddress(address: LimeAddress?, loading: Boolean) {
        setLoading(loading)
    }

    /**
     * Runs on the main looper 500 ms after the last qualifying keystroke.
     */
    private fun searchAfterDelay(adapter: SuggestYandexAddressAdapter, value: String) {
        // skip when an address search is already running
        if (adapter.addressRequestId == null) {
            adapter.requestSuggestions(value)
        }
    }

    /**
     * Schedules an AddressListTask whose result comes back to scheduleSearch and is shown with the
     * "other" row appended.
     */
    private fun selectAddress(address: Address) {
        addressProvider.lastSelectedAddress = address
        parent.setSearchStatus(0)
        parent.setViewState(StateSuggest.SELECTED)
        parent.scheduleTask(AddressListTask(address, false))
    }

    /**
     * Throws if position is outside items, so it must agree with getItemCount.
     */
    private fun getItem(position: Int): IAddressListItem {
        return items.get(position)
    }

    /**
     * The copy leaves the caller's list unchanged; three addresses become four rows, the last
     * being the "other" entry.
     */
    private fun setItemsWithManual(list: List<IAddressListItem>) {
        val copy = ArrayList(list)
        copy.add(ManualSuggest())
        setItems3(copy)
    }

    /**
     * The type checks are separate ifs, and a task matching none of them is ignored.
     */
    override fun scheduleSearch(runId: Int, task: Runnable) {
        if(task is SuggestTask) {
            if (suggestRequestId != null && runId == suggestRequestId) {
                parent.setSearchStatus(8)
                val suggestList = task.results
                // A null result leaves the current list as it is.
                suggestList?.let { setItems3(it) }
            }
        }
        if(task is YandexSearchTask) {
            parent.setSearchStatus(8)
            // Cleared first, so typing schedules suggestions again even if nothing below matches.
            addressRequestId = null
            val suggestList = task.results
            if(suggestList != null) {
                if(suggestList.size > 0) {
                    for(ii in suggestList) {
                        // The loop returns on the first match in result order. For [street, house
                        // with note "exact", airport], the house is taken and the airport is never
                        // reached.
                        if((ii.kind == "house" && ii.note != null) && ii.note == matchType) {
                            // The address is selected directly if it has no comment and
                            // suggestions are on, or always in compact mode; otherwise it is
                            // stored and handed to the next fragment.
                            if((!ii.hasComment() && parent.isSuggestEnabled()) || parent.isCompact()) {
                                selectAddress(ii)
                            } else {
                                addressProvider.lastSelectedAddress = ii
                                val address = addressProvider.lastSelectedAddress
                                parent.gotoNextFragment(address)
                            }
                            return
                        }
                        if((ii.kind == "airport" || ii.kind == "railway" || ii.kind == "railway station")) {
                            if((!ii.hasComment() && parent.isSuggestEnabled()) || parent.isCompact()) {
                                selectAddress(ii)
                            } else {
                                addressProvider.lastSelectedAddress = ii
                                val address = addressProvider.lastSelectedAddress
                                parent.gotoNextFragment(address)
                            }
                            return
                        }
                    }
                }
            }
            // Reached when the list is null, empty or has no match; the message appears only if
            // the service reports no suggestions.
            if(!addressService.hasSuggestions()) {
                parent.showMessage(R.string.suggest_please_specify_request)
            }
        }
        if(task is AddressListTask) {
            parent.setSearchStatus(8)
            setItemsWithManual(ArrayList<IAddressListItem>(task.addresses))
        }
    }

    // picked a popup element from this tab
    override fun onAddressSelected(listItem: IAddressListItem?, dataItem: Address?) {
        // The chosen address's title and display text, joined and trimmed, are shown through
        // showError before it is selected.
        if (dataItem != null) {
            addressProvider.lastSelectedAddress = dataItem
            val text = addressProvider.lastSelectedAddress.suggest.getTitleText() + " " + addressProvider.lastSelectedAddress.suggest.getDisplayText()
            val trim = text.trim()
            parent.showError(trim)
            val address = addressProvider.lastSelectedAddress
            selectAddress(address)
        } else {
            if(listItem is CommentSuggest) {
                // The comment is attached to the address already stored as lastSelectedAddress, so
                // a selection must have come first.
                addressProvider.setAddressComment(listItem.text)
                val address = addressProvider.lastSelectedAddress
                // pass the address up
                parent.gotoNextFragment(address)
            } else if(listItem is ManualSuggest) {
                parent.clearSuggest()
            } else {
                // Any item other than CommentSuggest or ManualSuggest must be a
                // CustomSuggestYandex, or this cast throws ClassCastException.
                val vv = listItem as CustomSuggestYandex
                val text = vv.getDisplayText()
                if(vv.type == "street") {
                    // fill text box with this street
                    parent.setQuery("$text, ", false)
                } else {
                    // dive in
                    parent.showError(text)
                    parent.setSearchStatus(0)
                    // Storing the id makes searchAfterDelay skip suggestion requests until this
                    // search returns.
                    addressRequestId = parent.scheduleTask(YandexSearchTask(text))
                }
            }
        }
    }

    override fun setItems(list: List<Any>) {
        // as? cannot check element types because they are erased, so any List passes unchanged and
        // any non-list becomes an empty list.
        setItems3(list as? List<IAddressListItem> ?: ArrayList())
    }

    override fun setLoading(loading: Boolean) {
    }

    override fun isSuggestVisible(): Boolean {
        return false
    }

    override fun getItemCount(): Int {
        return this.items.count()
    }

    // we're told to bind address to this tab
    override fun onAddressPicked(address: Address?) {
        // A null address is ignored. A MapAddress is only stored, and the suggestions are cleared.
        if (address != null) {
            if (address is MapAddress) {
                addressProvider.lastSelectedAddress = address
                parent.clearSuggest()
            } else if (address is YandexAddress && (parent.isSuggestEnabled() && TextUtils.isEmpty(address.comment))) {
                selectAddress(address)
            } else {
                parent.gotoNextFragment(address)
            }
        }
    }

    // user has typed letters in text box
    override fun onAddressTextChanged(value: String, currentAddress: Address?) {
        // Shorter text does nothing, and a search already pending still fires. Clearing the
        // handler first means that for "Len" then "Leni" typed within 500 ms, only "Leni" is
        // searched.
        if(value.length >= minCharacters) {
            mainHandler.removeCallbacksAndMessages(null)
            mainHandler.postDelayed( { searchAfterDelay(this, value)}, 500L)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The layout's root must be a FrameLayout, or this cast throws.
        val view = LayoutInflater.from(parent.getContext()).inflate(R.layout.suggest_address_history_item, parent, false)
        val v = view as FrameLayout
        val holder = SuggestAddrHolder(v)
        // Every holder created is appended here and never removed.
        holders.add(holder)
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(holder is SuggestAddrHolder) {
            holder.bind(getItem(position))
        }
    }

    inner class SuggestAddrHolder(v: ViewGroup) : RecyclerView.ViewHolder(v) {

        private val container: ViewGroup = v

        fun bind(suggestItem: IAddressListItem) {

            val varW = ListItemAddressWidget.create(container.context, suggestItem)

            // Holders are recycled, so the previous row's widget is removed before the new one is
            // added.
            container.removeAllViews()

            // Rows other than CommentSuggest get a chevron: every such row when suggestions are
            // on, only street-type Yandex items when they are off.
            if (suggestItem is ManualSuggest || suggestItem !is CommentSuggest) {
                if (!parent.isSuggestEnabled()) {
                    val customSuggestYandex = suggestItem as? CustomSuggestYandex
                    if (customSuggestYandex?.type == "street") {
                        varW.setChevronIcon(ContextCompat.getDrawable(container.context, R.drawable.ic_chevron_right_black_18dp))
                    }
                } else {
                    varW.setChevronIcon(ContextCompat.getDrawable(container.context, R.drawable.ic_chevron_right_black_18dp))
                }
            }

            container.addView(varW)
            // dataItem is null here, so onAddressSelected routes the click by the item's type.
            container.setDebouncedClickListener {
                onAddressSelected(suggestItem, null)
            }
        }
    }
}
