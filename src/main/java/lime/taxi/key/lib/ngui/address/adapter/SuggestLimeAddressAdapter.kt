/*
 * Drives text-based address autocompletion for a RecyclerView. Typed text is debounced, sent as
 * suggest requests, and the results return through scheduleSearch; the row the user picks becomes
 * the address on the address provider. onAddressTextChanged cancels any pending search, strips
 * commas and possibly a remembered street prefix, then posts runDelayedSearch after 500 ms. That
 * method may apply a matching address at once or else schedule a SuggestRequestTask.
 * scheduleSearch accepts only responses whose id matches the latest request, and it can issue a
 * second, street-filtered request instead of showing results. Street and city context lives in
 * currentData, and mode decides whether a click goes to onAddressSelected or selectItem.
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
import java.util.regex.Pattern
import lime.taxi.key.id52.R
import lime.taxi.key.lib.ngui.ClientApplication
import lime.taxi.key.lib.ngui.ListItemAddressWidget
import lime.taxi.key.lib.ngui.address.Address
import lime.taxi.key.lib.ngui.address.IAddressListItem
import lime.taxi.key.lib.ngui.address.LimeAddress
import lime.taxi.key.lib.ngui.address.LimeBuildingAddress
import lime.taxi.key.lib.ngui.address.LimeCityAddress
import lime.taxi.key.lib.ngui.address.LimePlaceAddress
import lime.taxi.key.lib.ngui.address.MapAddress
import lime.taxi.key.lib.ngui.address.provider.AddressProvider
import lime.taxi.key.lib.ngui.address.suggest.CommentSuggest
import lime.taxi.key.lib.ngui.address.suggest.LimeSuggest
import lime.taxi.key.lib.ngui.address.suggest.ManualSuggest
import lime.taxi.key.lib.ngui.suggest.StateSuggest
import lime.taxi.key.lib.ngui.utils.debounce.setDebouncedClickListener
import lime.taxi.key.lib.service.AppServices
import lime.taxi.key.lib.service.tasks.AddressListTask
import lime.taxi.key.lib.service.tasks.SuggestRequestTask
import lime.taxi.taxiclient.webAPIv2.ParamReqSuggestAdr
import lime.taxi.taxiclient.webAPIv2.RespAddressInfo

/**
 * Suggest-режим автодополнения — текстовый поиск по введённой строке.
 *
 * Источник данных: SuggestRequestTask. Текст из onAddressTextChanged
 * отправляется в поиск с задержкой 500 мс.
 *
 * currentData указывает на один из двух снапшотов (nativeData/publicData),
 * который выбирается в setLoading.
 *
 * @see ISuggestAddressAdapter
 */
class SuggestLimeAddressAdapter(parent: IParentToSuggestAdapter) : ISuggestAddressAdapter(parent) {

    /**
     * Ids returned by scheduleTask for the latest unfiltered and street-filtered requests. Each
     * new request sets one id and clears the other, so scheduleSearch shows only the newest
     * answer.
     */
    private var initialRequestId: Int? = null
    private var filterRequestId: Int? = null
    /**
     * Text left after removing the remembered street name, used as the template of the filter
     * request; null when no such query is pending.
     */
    private var lastQuery: String? = null

    /**
     * Values of mode: normalMode routes row clicks to onAddressSelected, listMode (set when the
     * list ends with the manual-input row) routes them to selectItem.
     */
    private val normalMode = 0
    private val services = AppServices.getInstance()
    private val addressProvider: AddressProvider = services.session.addressProvider
    /**
     * Main-looper handler used only to debounce text changes; all of its callbacks are removed on
     * each change.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Fallback city for requests when currentData has neither a street city nor a chosen city.
     */
    private val defaultCityId = services.session.currentConfig.defaultcityid
    private val listMode = 1

    private var items: List<IAddressListItem> = ArrayList()
    private val holders = ArrayList<SuggestAddrHolder>()

    /**
     * Two SuggestData snapshots: setLoading picks nativeData for true and publicData for false.
     * bindLimeAddress(null) replaces currentData with a fresh object that is neither.
     */
    private val nativeData = SuggestData()
    private val publicData = SuggestData()
    private var currentData = nativeData


    private var mode = normalMode


    //region Text search
    private fun showItemsWithManual(list: List<IAddressListItem>) {
        // listMode makes row clicks go through selectItem, which is what handles ManualSuggest and
        // CommentSuggest rows.
        mode = listMode //Include Manual
        val newList = ArrayList<IAddressListItem>(list)
        newList.add(ManualSuggest())
        setItems2(newList)
    }

    private fun hasHouseNumber(str: String): Boolean {
        // Needs at least one character, then a space followed by a digit. "Main 12a" matches,
        // while "Main" and "12" do not.
        val pattern = Pattern.compile("^.+[ ][0-9]+.*$")
        return pattern.matcher(str).matches()
    }

    private fun toSuggestItems(list: List<RespAddressInfo>): List<IAddressListItem> {
        val newList = ArrayList<IAddressListItem>()
        for (adr in list)
            newList.add(LimeSuggest(adr, null))
        return newList
    }

    private fun resolveCityId(): Int {
        // City precedence: the remembered street's city first, then the chosen city, then the
        // default city.
        return if (currentData.ulicaCityId != null) {
            currentData.ulicaCityId!!
        } else if (currentData.cityInfo != null) {
            currentData.cityInfo!!.idx
        } else {
            defaultCityId
        }
    }

    private fun selectAddress(address: Address) {
        // In compact layout the AddressListTask is scheduled with goToCab true.
        applyAddress(address, parent.isCompact)
    }

    private fun applyAddress(address: Address, goToCab: Boolean) {
        // Stores the address, then schedules a lookup for it. The lookup's result arrives in
        // scheduleSearch as an AddressListTask and is shown with a manual row appended.
        addressProvider.setAddress(address)
        parent.setSearchStatus(0)
        parent.setViewState(StateSuggest.instance)
        parent.scheduleTask(AddressListTask(address, goToCab))
    }

    private fun getItemAt(position: Int): IAddressListItem {
        return items[position]
    }

    //region MatchUlica
    /**
     * Ищет в результатах улицу, совпадающую с введённым текстом без номера дома,
     * и запоминает её в currentData.
     */
    private fun matchStreetUlica(list: List<RespAddressInfo>) {
        for (adr in list) {
            if (adr.type == "street") {
                // Drops the house part, e.g. "Main St 12/3" becomes "main st", then compares it to
                // each street name, both lowercased and trimmed.
                val str = parent.defaultText.replace("[ ][0-9]+.*$".toRegex(), "").toLowerCase().trim({ it <= ' ' })
                // Only streets in the city from resolveCityId count, and the first match wins.
                if (adr.cityId == resolveCityId() && adr.ulicaName.toLowerCase().trim({ it <= ' ' }) == str) {
                    currentData.ulicaId = adr.ulicaId
                    currentData.ulicaName = adr.ulicaName
                    break
                }
            }
        }
    }

    //endregion

    private fun selectItem(item: IAddressListItem) {
        if (item is ManualSuggest) {
            parent.openManualInput()
            return
        }
        // A suggestion with details keeps the user on this screen. The address is stored, its
        // first line is shown through showError, and the address list for it is requested instead
        // of moving on.
        if (item is LimeSuggest && item.info.hasDetail) {
            addressProvider.setAddress(LimeAddress.create(item.info, null))
            parent.showError(item.info.firstLine)
            parent.setViewState(StateSuggest.instance)
            parent.scheduleTask(AddressListTask(addressProvider.lastSelectedAddress, false))
            return
        }
        if (item is CommentSuggest) {
            addressProvider.setComment(item.comment)
            // A comment row replaces the address only when the current address is a place and the
            // comment carries its own address.
            if (addressProvider.lastSelectedAddress is LimePlaceAddress && item.useAddress && item.address != null) {
                addressProvider.setAddress(item.address)
            }
        }
        if (item is LimeSuggest) {
            addressProvider.setAddress(LimeAddress.create(item.info, null))
        }
        // Moves on with whatever address the provider now holds; for a CommentSuggest that may be
        // the unchanged previous one.
        parent.gotoNextFragment(addressProvider.lastSelectedAddress)
    }

    /**
     * True once a city has been chosen.
     */
    override val isSuggestVisible: Boolean
        get() = currentData.cityInfo != null


    //region IParentToSuggestAdapter implementation
    override fun getSearchMode(requestId: Int): Int {
        return mode
    }

    override fun scheduleSearch(requestId: Int, task: Runnable) {

        if (task is SuggestRequestTask) {

            // Answers to superseded requests are ignored without touching the list or the status.
            if (initialRequestId != requestId && filterRequestId != requestId)
                return

            parent.setSearchStatus(8)

            val list: List<RespAddressInfo>? = task.addresses
            if (list != null) {

                // For text shaped like "street number" with no remembered street, tries to find
                // the street in these results so the step below can filter by it.
                if (hasHouseNumber(parent.defaultText) && currentData.ulicaId == null) {
                    matchStreetUlica(list)
                }

                val firstFilterUlicaId = currentData.ulicaId
                val firstFilterUlicaName = currentData.ulicaName

                //region Filter by street
                if (list.isNotEmpty() && firstFilterUlicaId != null && firstFilterUlicaName != null) {
                    // Commas are removed before matching. The filter request is sent only if none
                    // is already out, the text contains the street name ignoring case, and the
                    // text left after removing the name starts with a space. Example: "Main St,
                    // 12" with street "Main St" becomes "Main St 12", which leaves " 12", so
                    // lastQuery is "12".
                    val defaultText = parent.defaultText.replace(",", "")

                    //region NeedFilter
                    if (filterRequestId == null &&
                            defaultText.toLowerCase().trim { it <= ' ' }.contains(firstFilterUlicaName.toLowerCase()) && defaultText.replace(firstFilterUlicaName, "", true).startsWith(" ")) {

                        lastQuery = defaultText.replace(firstFilterUlicaName, "", true).trim({ it <= ' ' })

                        // If only the street name remains, no filter request is made and the
                        // unfiltered results are shown.
                        if (lastQuery != "") {

                            //region Request
                            val req = ParamReqSuggestAdr()
                            req.template = lastQuery
                            req.filterulicaid = firstFilterUlicaId
                            req.filtercityid = resolveCityId()
                            req.limit = 200
                            req.authrec = services.session.authRec

                            // Clearing initialRequestId makes later answers to the unfiltered
                            // request be dropped. This response is not shown; the filtered one
                            // will be.
                            initialRequestId = null
                            this.filterRequestId = requestSuggest(req)
                            return
                            //endregion
                        } else {
                            lastQuery = null
                        }
                    }
                    //endregion

                    if (list.isEmpty()) {
                        currentData.ulicaId = null
                        currentData.ulicaName = null
                        lastQuery = null
                    }
                }
                //endregion

                showResults(toSuggestItems(list), true)
            } else {
                // A null address list from the task is treated as failure: a generic error is
                // shown and the current rows stay.
                parent.showMessage(R.string.app_error_common)
            }
        }

        // AddressListTask results are not checked against request ids; they are shown with the
        // manual-input row appended.
        if (task is AddressListTask) {
            parent.setSearchStatus(8)
            showItemsWithManual(ArrayList(task.items))
        }
    }

    private fun requestSuggest(adr: ParamReqSuggestAdr): Int {
        // Returns the id from scheduleTask, which callers store so they can match the later
        // response.
        parent.setSearchStatus(0)
        return parent.scheduleTask(SuggestRequestTask(adr))
    }

    override fun setItems(list: List<*>) {
        // The cast is not checked per element, so callers must pass only IAddressListItem
        // elements.
        setItems2(list as List<IAddressListItem>)
    }

    private fun setItems2(list: List<IAddressListItem>) {
        items = list
        notifyDataSetChanged()
    }

    private fun showEmptyState() {
        // Shows only the manual-input row.
        showItemsWithManual(emptyList())
        parent.setViewState(StateSuggest.instance)
    }

    private fun showResults(list: List<IAddressListItem>, withCity: Boolean) {
        val newList = ArrayList<IAddressListItem>()
        val cityInfo = currentData.cityInfo
        if (cityInfo != null) {
            // A chosen city without coordinates is dropped and handed to parent.resetCity. Nothing
            // is redrawn and mode is left as it was.
            if (cityInfo.coords == null) {
                currentData.cityInfo = null
                parent.resetCity(cityInfo.cityName, true)
                return
            }
            // A city row goes on top only when latitude is nonzero and withCity is true. With no
            // results and empty text, the city is selected directly and the list stays empty.
            if (cityInfo.coords.lat != 0.0 && withCity) {
                if (list.size == 0 && parent.defaultText == "") {
                    parent.selectCity(LimeCityAddress(cityInfo, null), true)
                } else {
                    // Writes into the shared cityInfo object, so its row shows the "not specified
                    // exactly" second line.
                    cityInfo.secondLine = ClientApplication.instance.resources.getString(R.string.address_notspecified_exact)
                    newList.add(LimeSuggest(cityInfo, null))
                }
            }
        }
        newList.addAll(list)
        // Plain results switch clicks back to onAddressSelected.
        mode = normalMode
        setItems2(newList)
    }



    override fun onAddressSelected(item: IAddressListItem?, address: Address?) {

        var addr = address

        // The row type decides what happens. Buildings and places become addresses. A street is
        // remembered and put in the query. A city becomes the chosen city, or, if it is the chosen
        // city's own row, that city becomes the address.
        if (item != null && item is LimeSuggest) {
            when (item.type) {
                "building" -> {
                    addr = LimeAddress.create(item.info, null)
                    parent.showError(addressText(addr))
                }
                "place" -> {
                    addr = LimeAddress.create(item.info, null)
                    parent.showError(addressText(addr))
                }
                "street" -> {
                    currentData.ulicaCityId = item.info.cityId
                    currentData.ulicaId = item.info.idx
                    currentData.ulicaName = item.info.ulicaName
                    // The trailing space lets onAddressTextChanged treat the street as a prefix
                    // and filter by it.
                    parent.setQuery(item.info.ulicaName + " ")
                }
                "city" -> {
                    val prevCity = currentData.cityInfo
                    // The row counts as the already chosen city when its comment equals that
                    // city's first line.
                    if (prevCity != null && item.comment == prevCity.firstLine) {
                        addr = LimeAddress.create(prevCity, null)
                        parent.showError("")
                    } else {
                        currentData.cityInfo = item.info
                        parent.setQuery("")
                        // Clearing the query and calling onAddressTextChanged directly restarts
                        // the search in the new city. The minimum-length check is skipped because
                        // cityInfo is now set.
                        onAddressTextChanged("", null)
                    }
                }
            }
        } else if (addr != null) {
            // A LimeAddress from outside also seeds street context through bindLimeAddress, which
            // with loading true switches currentData to nativeData.
            if (addr is LimeAddress) {
                bindLimeAddress(addr, true)
            }
            parent.showError(addressText(addr))
        }

        // Compact layout, no address, or a partial address while suggest is enabled go to
        // onAddressPicked; otherwise the address goes straight to the next fragment. For a street
        // or new-city row clicked in the list, addr is null, so onAddressPicked does nothing.
        if (addr == null || (!addr.isFullAddress() && parent.isSuggestEnabled) || parent.isCompact) {
            onAddressPicked(addr)
        } else {
            parent.gotoNextFragment(addr)
        }
    }

    fun addressText(addr: Address): String {
        val desc = addr.displayAddress
        // Only the first display line, trimmed.
        return desc.firstLine.trim()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onAddressPicked(address: Address?) {
        if (address != null) {
            // Buildings are applied. Map and city addresses become current and leave only the
            // manual row. A place without detail goes to the next fragment unless compact;
            // otherwise its street and house are toasted and it is applied.
            if (address is LimeBuildingAddress) {

                selectAddress(address)
            } else if (address is MapAddress || address is LimeCityAddress) {
                addressProvider.setAddress(address)
                showEmptyState()
            } else if (address is LimePlaceAddress) {
                if (!address.addressInfo.hasDetail && !parent.isCompact) {
                    parent.gotoNextFragment(address)
                } else {
                    parent.showToast((address.addressInfo.ulicaName ?: "") + " " + (address.addressInfo.houseNumber ?: ""))

                    selectAddress(address)
                }
            } else {
                parent.gotoNextFragment(address)
            }
        }
    }

    override fun onAddressTextChanged(value: String, address: Address?) {

        // " Main St, 12 " becomes "Main St 12"; empty text also forgets the street's city.
        val newText = value.replace(",", "").trim { it <= ' ' }

        if (newText == "")
            currentData.ulicaCityId = null

        // Cancels the pending search, so only text left unchanged for 500 ms is searched.
        handler.removeCallbacksAndMessages(null)

        // Without a chosen city, text shorter than minCharacters clears the list and hides
        // suggestions without a request.
        if (currentData.cityInfo == null && newText.length < ISuggestAddressAdapter.minCharacters) {
            showResults(ArrayList(), false)
            parent.hideSuggest()
            return
        }

        val firstFilterUlicaId = currentData.ulicaId
        val firstFilterUlicaName = currentData.ulicaName

        var delayedText = newText
        var delayedFilterId = 0

        // If the text still starts with the remembered street, only the rest is searched within
        // that street: "Main St 12" searches "12" with that street's id. Otherwise the street
        // context is forgotten, delayedFilterId stays 0, and a trailing house part is cut, so "Oak
        // Ave 5" searches "Oak Ave".
        if (firstFilterUlicaName != null && firstFilterUlicaId != null && newText.startsWith(firstFilterUlicaName, true)) {
            delayedText = newText.replace(firstFilterUlicaName, "", true).trim()
            delayedFilterId = firstFilterUlicaId
        } else {
            currentData.ulicaId = null
            currentData.ulicaName = null
            lastQuery = null
            delayedText = newText.replace("[ ][0-9]+.*$".toRegex(), "")
        }

        // The text, filter id and address are captured now; the search uses them after the delay.
        handler.postDelayed({ runDelayedSearch(address, delayedText, delayedFilterId) }, 500)
    }

    private fun runDelayedSearch(address: Address?, delayedText: String, delayedFilterId: Int) {

        // The address given with the text may be applied instead of searching. A place whose name
        // appears in the text is applied at once. A building whose house number appears, in the
        // resolved city and the filtered street, is selected.
        if (address is LimePlaceAddress) {
            if (delayedText.contains(address.addressInfo.placeName)) {
                parent.showToast((address.addressInfo.ulicaName ?: "") + " " + (address.addressInfo.houseNumber ?: ""))

                applyAddress(address, true)
                return
            }
        }

        parent.hideSuggest()

        if (address is LimeBuildingAddress) {
            if (delayedText.contains(address.addressInfo.houseNumber) && resolveCityId() == address.addressInfo.cityId && delayedFilterId == address.addressInfo.ulicaId) {
                selectAddress(address)
                return
            }
        }

        // Map and city addresses are accepted by their label or comma-free city name only when the
        // text is non-empty.
        if (!TextUtils.isEmpty(delayedText)) {
            if (address is MapAddress) {
                val label = address.getLabel()
                if (label != null && delayedText.contains(label)) {
                    addressProvider.setAddress(address)
                    showEmptyState()
                    return
                }
            }
            if (address is LimeCityAddress) {
                if (delayedText.contains(address.addressInfo.cityName.replace(",", ""))) {
                    addressProvider.setAddress(address)
                    showEmptyState()
                    return
                }
            }
        }

        var str2 = delayedText
        // The address label is removed from the template, so only the extra text is searched.
        if (address is LimeAddress) {
            val label = address.getLabel()
            if (label != null) {
                str2 = delayedText.replace(label, "").trim()
            }
        }

        val req = ParamReqSuggestAdr()
        req.template = str2
        req.filterulicaid = delayedFilterId
        req.filtercityid = resolveCityId()
        req.limit = 200
        req.authrec = services.session.authRec

        // This unfiltered request supersedes any filter request; answers to older ids are ignored.
        filterRequestId = null
        initialRequestId = requestSuggest(req)
    }

    override fun bindLimeAddress(address: LimeAddress?, loading: Boolean) {
        // currentData is switched before being updated, so the street fields land in the snapshot
        // just selected.
        setLoading(loading)

        if (address == null) {
            // A null address resets all context, including the chosen city.
            currentData = SuggestData()
        } else {
            currentData.ulicaCityId = address.addressInfo.cityId
            currentData.ulicaId = address.addressInfo.ulicaId
            currentData.ulicaName = address.addressInfo.ulicaName
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is SuggestAddrHolder) {
            holder.bind(getItemAt(position))
        }
    }

    override fun setLoading(loading: Boolean) {
        currentData = if (loading) nativeData else publicData
    }

    //endregion

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Each row is a FrameLayout whose content bind replaces.
        val v = LayoutInflater.from(viewGroup.context).inflate(R.layout.suggest_address_history_item, viewGroup, false) as FrameLayout
        val holder = SuggestAddrHolder(v)
        holders.add(holder)
        return holder
    }

    inner class SuggestAddrHolder(private val container: ViewGroup) : RecyclerView.ViewHolder(container) {


        fun bind(suggestItem: IAddressListItem) {

            // Recycled containers are cleared before the new widget is added.
            container.removeAllViews()

            val listItem = ListItemAddressWidget.create(container.context, suggestItem)

            // The chevron marks rows that lead further: selectable suggestions and the manual row.
            if (suggestItem is LimeSuggest && isSelectable(suggestItem)) {
                val chv = ContextCompat.getDrawable(container.context, R.drawable.ic_chevron_right_black_18dp)
                listItem.setChevronIcon(chv)
            }
            if (suggestItem is ManualSuggest) {
                val chv = ContextCompat.getDrawable(container.context, R.drawable.ic_chevron_right_black_18dp)
                listItem.setChevronIcon(chv)
            }

            container.addView(listItem)

            container.setDebouncedClickListener{

                // mode is read at click time, so rows bound before a mode change follow the new
                // mode.
                if (mode == normalMode) {
                    onAddressSelected(suggestItem, null)
                } else {
                    selectItem(suggestItem)
                }
            }
        }
        
        //region Selectable
        private fun isSelectable(item: LimeSuggest): Boolean {
            // A row is not selectable when suggest is disabled and it is a building, a place, or a
            // city whose id equals resolveCityId() while a city is chosen. A place without detail
            // is never selectable.
            val t = item.info.type
            val suggestEnabled = parent.isSuggestEnabled
            val ch1 = t != "building" || suggestEnabled
            val ch2 = t != "place" || item.info.hasDetail && suggestEnabled
            val ch3 = t != "city" || (currentData.cityInfo == null || item.info.cityId != resolveCityId()) || suggestEnabled
            return ch1 && ch2 && ch3
        }
        //endregion
    }

    // Визуально выбранный элемент
    class SuggestData(
            choosedCityAdrInfo: RespAddressInfo? = null,
            choosedUlicaId: Int? = null,
            choosedUlicaCityId: Int? = null,
            choosedUlicaName: String? = null) {

        /**
         * The chosen city; it drives isSuggestVisible, resolveCityId and the city row in
         * showResults.
         */
        var cityInfo = choosedCityAdrInfo

        // ulicaId для RequestSuggest
        // null для остальных
        var ulicaId = choosedUlicaId

        /**
         * The remembered street's city, which resolveCityId prefers over cityInfo. It is cleared
         * when the text becomes empty.
         */
        var ulicaCityId = choosedUlicaCityId
            get() = field
            set(value) {
                field = value
            }

        // ulicaName для RequestSuggest
        // null для остальных
        var ulicaName = choosedUlicaName
            get() = field
            set(value) {
                field = value
            }
    }
}
