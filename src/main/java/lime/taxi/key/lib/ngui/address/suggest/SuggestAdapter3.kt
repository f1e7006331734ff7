/*
 * Drives a RecyclerView of address suggestions for a SuggestView. Typed text goes into search,
 * which waits 500 ms and then either applies an address it already matches or posts a suggest
 * fetch; the replies come back through postDelayedAction and are published as list rows. The
 * chosen city and street live in a ChoiceState, and cityId2 derives the city filter from it.
 * listMode decides both the view type and what a click does: result rows go to selectDetails,
 * detail rows go to handleChosenItem.
 */
package lime.taxi.key.lib.ngui.address.suggest

import android.os.Handler
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import java.util.regex.Pattern
import lime.taxi.key.id52.R
import lime.taxi.key.lib.ngui.AddressItemWidget
import lime.taxi.key.lib.ngui.ClientApplication
import lime.taxi.key.lib.ngui.address.AbstractAddress
import lime.taxi.key.lib.ngui.address.AddressDisplay
import lime.taxi.key.lib.ngui.address.BaseAddress2
import lime.taxi.key.lib.ngui.address.BuildingAddress
import lime.taxi.key.lib.ngui.address.CityAddress
import lime.taxi.key.lib.ngui.address.CustomMapAddress
import lime.taxi.key.lib.ngui.address.PlaceAddress
import lime.taxi.key.lib.ngui.address.item.AddressSuggestion
import lime.taxi.key.lib.ngui.address.item.OtherAddressItem
import lime.taxi.key.lib.ngui.address.item.RespAddressSuggestion
import lime.taxi.key.lib.ngui.address.source.AddressSource
import lime.taxi.key.lib.ngui.suggest.MapSearchMode
import lime.taxi.key.lib.service.Session
import lime.taxi.key.lib.service.task.AddressSuggestFetchTask
import lime.taxi.key.lib.service.task.AddressSuggestTask
import lime.taxi.taxiclient.webAPIv2.ParamReqSuggestAdr
import lime.taxi.taxiclient.webAPIv2.RespAddressInfo

class SuggestAdapter3(parent: SuggestView) : SuggestList(parent) {
    private val session: Session
    private val addressProvider: AddressSource
    private val holders: MutableList<SuggestViewHolder>
    private val handler: Handler
    private val defaultListMode: Int
    private var cityId: Int = 0
    /**
     * Equals cityId while suggest results are shown and defaultListMode while address details are
     * shown; the click listener compares it against cityId.
     */
    private var listMode: Int = 0
    private val defaultCityId: Int
    /**
     * Remainder of the query after the street name, sent as a second street-filtered request;
     * non-null means that request was already issued for the current street, so it is not
     * repeated.
     */
    private var lastStreetQuery: String? = null
    private val cityChoice: ChoiceState
    private val emptyChoice: ChoiceState
    /**
     * Points at cityChoice, at emptyChoice or at a fresh ChoiceState; every read and write of the
     * chosen city and street goes through this reference.
     */
    private var choice: ChoiceState
    private var items: MutableList<AddressDisplay>
    /**
     * Id of the newest posted suggest fetch; results from any other task id are ignored, so a slow
     * earlier reply cannot overwrite newer ones.
     */
    private var pendingRequestId: Int? = null

    init {
        this.session = Session.getInstance()
        this.addressProvider = session.settings.addressProvider
        this.holders = ArrayList()
        this.handler = Handler()
        this.defaultListMode = 1
        // cityId is still 0 here, so the list starts in the suggest-result mode.
        this.listMode = cityId
        this.defaultCityId = session.settings.currentConfig.defaultcityid
        this.items = ArrayList()
        this.cityChoice = ChoiceState()
        this.emptyChoice = ChoiceState()
        this.choice = cityChoice
    }

    override fun getItemViewType(position: Int): Int {
        return listMode
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.suggest_address_history_item, parent, false) as FrameLayout
        val holder = SuggestViewHolder(view)
        holders.add(holder)
        return holder
    }

    override fun setLoading(value: Boolean) {
        // Only swaps the reference, so anything written into cityChoice is still there when
        // loading is switched back on.
        choice = if (value) cityChoice else emptyChoice
    }

    /**
     * Copies the address's street and its city into the current choice, so a later search that
     * starts with that street name is filtered by it; a null address replaces the choice with a
     * fresh empty state instead.
     */
    override fun setFavorite(addr: BaseAddress2?, value: Boolean) {
        setLoading(value)
        if (addr != null) {
            val tmp = addr.info
            choice.choosedUlicaCityId = tmp.cityId
            choice.choosedUlicaId = tmp.ulicaId
            choice.choosedUlicaName = tmp.ulicaName
        } else {
            choice = ChoiceState()
        }
    }

    override fun getItemCount(): Int {
        return items!!.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is SuggestViewHolder) {
            holder.bind(getItem(position))
        }
    }

    override fun selectDetails(item: AddressDisplay?, addr: AbstractAddress?) {
        @Suppress("NAME_SHADOWING") var addr = addr
        // Rows that are not server suggestions fall back to the given address, whose subtitle
        // becomes the field text.
        if (item == null || item !is RespAddressSuggestion) {
            if (addr != null) {
                if (addr is BaseAddress2) {
                    setFavorite(addr as BaseAddress2, true)
                }
                val text = getDisplayText(addr)
                parent.setText(text)
            }
        } else if (item.type == "street") {
            choice.choosedUlicaCityId = item.info.cityId
            choice.choosedUlicaId = item.info.idx
            choice.choosedUlicaName = item.info.ulicaName
            parent.setQueryText(item.info.ulicaName + " ")
        } else if (item.type == "building" || item.type == "place") {
            val city = BaseAddress2.create(item.info, null)
            val text = getDisplayText(city)
            parent.setText(text)
            addr = city
        } else if (item.type == "city") {
            val oldCityInfo = choice.choosedCityAdrInfo
            if (oldCityInfo == null || !item.subtitle.equals(oldCityInfo.firstLine)) {
                choice.choosedCityAdrInfo = item.info
                parent.setQueryText("")
                search("", null)
            } else {
                // The already chosen city was picked again
                addr = BaseAddress2.create(oldCityInfo, null)
                parent.setText("")
            }
        }
        // Opens directly only when the field is not searchable and the address has content or the
        // field lost focus; every other case, including a null address, goes through
        // onAddressSelected.
        if (addr != null && (addr.hasContent() || !parent.isFocused()) && !parent.isSearchable()) {
            parent.openAddress(addr)
        } else {
            onAddressSelected(addr)
        }
    }

    /**
     * Buildings reload details, city and map addresses are stored and the default list is shown,
     * and places reload details only when they have detail or the field is searchable.
     */
    override fun onAddressSelected(addr: AbstractAddress?) {
        if (addr != null) {
            if (addr is BuildingAddress) {
                selectWithCurrentState(addr)
            } else if (addr is CustomMapAddress || addr is CityAddress) {
                addressProvider.setAddress(addr)
                showDefaultSuggestions()
            } else if (addr is PlaceAddress) {
                if (addr.info.hasDetail || parent.isSearchable()) {
                    // Null parts become empty strings, so ulicaName "Lenina" with no house number
                    // gives "Lenina ".
                    parent.setQueryWithoutSearch((if(addr.info.ulicaName == null) "" else addr.info.ulicaName) + " " + (if(addr.info.houseNumber == null) "" else addr.info.houseNumber))
                    selectWithCurrentState(addr)
                } else {
                    parent.openAddress(addr)
                }
            } else
                parent.openAddress(addr)
        }
    }

    private fun showDefaultSuggestions() {
        showItems(emptyList())
        parent.setSearchKind(MapSearchMode)
    }

    override fun search(value: String, addr: AbstractAddress?) {
        // Drops commas and trims spaces and control characters: "Lenina, 12 " becomes "Lenina 12".
        var query = value.replace(",", "").trim { it <= ' ' }

        // With an empty query the street's city is forgotten, so cityId2 falls back to the chosen
        // city or the default one.
        if (query == "")
            choice.choosedUlicaCityId = null

        // Cancels a still-waiting earlier search, so fast typing sends one request 500 ms after
        // the last keystroke.
        handler.removeCallbacksAndMessages(null)
        // Without a chosen city, short queries only clear the list; once a city is chosen even an
        // empty query is sent.
        if (choice.choosedCityAdrInfo == null && query.length < minCharacters) {

            publishSuggestions(ArrayList(), false)
            parent.hideKeyboard()
        } else {

            var ulicaId = 0
            val lastUlicaId = choice.choosedUlicaId
            val lastUlicaName = choice.choosedUlicaName
            // Case-insensitive: with street "Lenina" chosen, "lenina 12" keeps that street's id
            // and leaves the query "12".
            if (lastUlicaName != null && lastUlicaId != null && query.startsWith(lastUlicaName, true)) {
                // Query still starts with the chosen street: search within that street
                ulicaId = lastUlicaId
                query = query.replace(lastUlicaName, "", true).trim()
            } else {
                choice.choosedUlicaId = null
                choice.choosedUlicaName = null
                lastStreetQuery = null
                if (addr is BuildingAddress) {
                    // Removes a space, a number and the rest: "Lenina 12a" becomes "Lenina".
                    query = query.replace("[ ][0-9]+.*$".toRegex(), "")
                }
            }

            val finalUlicaId = ulicaId
            val finalQuery = query
            handler.postDelayed({
                if(addr is PlaceAddress && finalQuery.contains(addr.info.placeName)) {
                    parent.setQueryWithoutSearch((if(addr.info.ulicaName == null) "" else addr.info.ulicaName) + " " + (if(addr.info.houseNumber == null) "" else addr.info.houseNumber))
                    applyAddress(addr, true)
                }
                else{
                    parent.hideKeyboard()

                    // An already applied building whose house number, city and street all match
                    // the query is just reloaded instead of searched again.
                    val refresh = addr is BuildingAddress && finalQuery.contains(addr.info.houseNumber) && cityId2 == addr.info.cityId && finalUlicaId == addr.info.ulicaId
                    if(refresh) {
                        selectWithCurrentState(addr)
                    } else if (!TextUtils.isEmpty(finalQuery) && ((addr is CustomMapAddress && addr.comment != null && finalQuery.contains(addr.comment)) || (addr is CityAddress && finalQuery.contains(addr.info.cityName.replace(",", ""))))) {
                        // The query already matches the given address
                        addressProvider.setAddress(addr)
                        showDefaultSuggestions()
                    } else {
                        //Search an address
                        var tmpQuery = finalQuery
                        // The address comment is removed from the template so only the typed
                        // address part is searched.
                        if (addr is BaseAddress2 && addr.comment != null) {
                            tmpQuery = tmpQuery.replace(addr.comment, "").trim()
                        }
                        val adr = ParamReqSuggestAdr()
                        adr.template = tmpQuery
                        adr.filterulicaid = finalUlicaId
                        adr.filtercityid = cityId2
                        adr.limit = 200
                        adr.authrec = session.settings.authRec
                        startSuggestRequest(adr)
                    }
                }
            }, 500)
        }
    }

    /**
     * Shows the progress view and remembers the request id that postDelayedAction will accept.
     */
    private fun startSuggestRequest(adr: ParamReqSuggestAdr) {
        parent.setVisibility(View.VISIBLE)
        pendingRequestId = parent.postTask(AddressSuggestFetchTask(adr))
    }

    private fun selectWithCurrentState(addr: AbstractAddress?) {
        applyAddress(addr, parent.isSearchable())
    }

    /**
     * Stores the address, then posts a details task whose results reach postDelayedAction and are
     * shown through showItems.
     */
    private fun applyAddress(addr: AbstractAddress?, searchable: Boolean) {
        addressProvider.setAddress(addr)
        parent.setVisibility(View.VISIBLE)
        parent.setSearchKind(MapSearchMode)
        parent.postTask(AddressSuggestTask(addr, searchable))
    }

    override fun postDelayedAction(taskId: Int, task: Runnable) {
        if (task is AddressSuggestFetchTask && pendingRequestId != null && taskId == pendingRequestId) {
            parent.setVisibility(View.GONE)
            val items = task.results
            if (items != null) {
                val query = parent.getQuery2()
                // A query like "Lenina 12" with no street chosen yet tries to pick the street from
                // these results by exact name.
                if (isFullAddress(query) && choice.choosedUlicaId == null) {
                    selectMatchingStreet(items)
                }
                val ulicaId = choice.choosedUlicaId
                val ulicaName = choice.choosedUlicaName

                if (items.size > 0 && ulicaId != null && ulicaName != null) {
                    var query = parent.getQuery2().replace(",", "")

                    // Runs at most once per street: the query must contain the street name
                    // followed by a space. For street "Lenina" and query "Lenina 12", the
                    // remainder "12" is sent again filtered by that street.
                    if (lastStreetQuery == null && query.lowercase().trim { it <= ' ' }.contains(ulicaName.lowercase()) && query.replace(ulicaName, "", true).startsWith(" ")) {
                        query = query.replace(ulicaName, "", true).trim { it <= ' ' }
                        lastStreetQuery = query
                        if (lastStreetQuery != "") {
                            //The street was found, make a second query filtered by that street
                            val tmpAdr = ParamReqSuggestAdr()
                            tmpAdr.template = lastStreetQuery
                            tmpAdr.filterulicaid = ulicaId
                            tmpAdr.filtercityid = cityId2
                            tmpAdr.limit = 200
                            tmpAdr.authrec = session.settings.authRec
                            startSuggestRequest(tmpAdr)
                            // Leaves the list as it is until the filtered reply arrives.
                            return
                        }
                        else{
                            // Nothing follows the street name, so the marker is cleared and the
                            // current results are published.
                            lastStreetQuery = null
                        }
                    }
                } else if (items.size == 0) {
                    choice.choosedUlicaId = null
                    choice.choosedUlicaName = null
                    lastStreetQuery = null
                }
                publishSuggestions(wrapAddressInfos(items), true)
            } else {
                parent.showMessage(R.string.app_error_common)
            }
        }
        // Details replies are not matched against pendingRequestId and switch the list to
        // defaultListMode.
        if (task is AddressSuggestTask) {
            parent.setVisibility(View.GONE)
            showItems(ArrayList(task.results))
        }
    }

    /**
     * With a chosen city that has a nonzero latitude and sort set, an empty reply to an empty
     * query opens the city itself; any other case puts the city first as an inexact row. sort is
     * false only for the short-query clear.
     */
    private fun publishSuggestions(items: List<AddressDisplay>, sort: Boolean) {
        val combinedSuggestions: MutableList<AddressDisplay> = ArrayList<AddressDisplay>()
        val cityInfo = choice.choosedCityAdrInfo

        if(cityInfo != null) {
            val pt = cityInfo.coords
            if (pt.lat != 0.0 && sort) {
                if(items.size == 0 && parent.getQuery2() == "") {
                    // Nothing typed yet: open the chosen city
                    parent.openAddress(CityAddress(cityInfo, null), true)
                }
                else {
                    // Changes the secondLine of the shared city info object itself, not of a copy.
                    cityInfo.secondLine = ClientApplication.getInstance().resources.getString(R.string.address_notspecified_exact)
                    combinedSuggestions.add(RespAddressSuggestion(cityInfo, null))
                }
            }
        }

        combinedSuggestions.addAll(items)

        // Puts the list back into the suggest-result mode, so clicks go to selectDetails.
        listMode = cityId
        setItems(combinedSuggestions)
    }

    private fun wrapAddressInfos(infos: List<RespAddressInfo>): List<AddressDisplay> {
        return ArrayList<AddressDisplay>().apply {
            infos.forEach { add(RespAddressSuggestion(it, null)) }
        }
    }

    /**
     * Takes the first street in the current filter city whose name equals the query without its
     * house part, ignoring case and surrounding spaces.
     */
    private fun selectMatchingStreet(items: List<RespAddressInfo>) {
        for (item in items) {
            if (item.type.equals("street")) {
                val test = parent.getQuery2().replace("[ ][0-9]+.*$".toRegex(), "").lowercase().trim { it <= ' ' }
                if (item.cityId == cityId2) {
                    val candidate = item.ulicaName.lowercase().trim { it <= ' ' }
                    if (candidate == test) {
                        choice.choosedUlicaId = item.ulicaId
                        choice.choosedUlicaName = item.ulicaName
                        break
                    }
                }
            }
        }
    }

    /**
     * Always appends the "other address" row, so the details list has at least one entry.
     */
    private fun showItems(items: List<AddressDisplay>) {
        listMode = defaultListMode
        val combinedSuggestions = ArrayList(items)
        combinedSuggestions.add(OtherAddressItem())
        setItems(combinedSuggestions)
    }

    /**
     * OtherAddressItem only refreshes the parent; detailed suggestions load their own details;
     * everything else ends by opening the provider's address.
     */
    private fun handleChosenItem(item: AddressDisplay) {
        if (item is OtherAddressItem) {
            parent.notifyDataChanged()
            return
        }
        if (item is RespAddressSuggestion && item.info.hasDetail) {
            addressProvider.setAddress(BaseAddress2.create(item.info, null))
            parent.setText(item.info.firstLine)
            parent.setSearchKind(MapSearchMode)
            parent.postTask(AddressSuggestTask(addressProvider.address, false))
            return
        }
        // The chosen text becomes the comment, and a selected suggestion with a resolved address
        // replaces a place address.
        if (item is AddressSuggestion) {
            addressProvider.withComment(item.text)
            if (addressProvider.address is PlaceAddress && item.isSelected && item.resolvedAddress != null)
                addressProvider.setAddress(item.resolvedAddress)
        }
        if (item is RespAddressSuggestion) {
            addressProvider.setAddress(BaseAddress2.create(item.info, null))
        }
        parent.openAddress(addressProvider.address)
    }

    /**
     * Needs some text, a space and then a digit: "Lenina 12" matches, "Lenina" and "12" do not.
     */
    private fun isFullAddress(query: String): Boolean {
        val pattern = Pattern.compile("^.+[ ][0-9]+.*$")
        val matcher = pattern.matcher(query)
        return matcher.matches()
    }

    /**
     * A chosen street's city wins, then the chosen city's idx, then the configured default city.
     */
    private val cityId2: Int
        get() {
            return if (choice.choosedUlicaCityId != null)
                choice.choosedUlicaCityId!!
            else if(choice.choosedCityAdrInfo == null) {
                defaultCityId
            }
            else
                choice.choosedCityAdrInfo!!.idx
        }

    /**
     * The cast means every element must be an AddressDisplay; the list object itself becomes the
     * adapter's items.
     */
    override fun showResults(list: List<Any>) {
        val items: MutableList<AddressDisplay>
        if (list == null) {
            items = ArrayList()
        } else {
            @Suppress("UNCHECKED_CAST")
            items = list as MutableList<AddressDisplay>
        }
        setItems(items)
    }

    /**
     * Uses the subtitle of the address's list item, trimmed, and an empty string when it has none.
     */
    fun getDisplayText(addr: AbstractAddress): String {
        val item = addr.toAddressItem()
        var text = item.subtitle ?: ""
        text = text.trim()
        return text
    }

    override fun isSearching(): Boolean {
        // True once a city has been chosen
        return choice.choosedCityAdrInfo != null
    }

    /**
     * Chosen city info plus the chosen street id, name and the street's city id; null fields mean
     * nothing has been chosen.
     */
    class ChoiceState(
            var choosedCityAdrInfo: RespAddressInfo? = null,
            var choosedUlicaId: Int? = null,
            var choosedUlicaCityId: Int? = null,
            var choosedUlicaName: String? = null)

    private fun getItem(position: Int): AddressDisplay {
        return items!![position]
    }

    /**
     * Replaces the whole list and redraws every row.
     */
    private fun setItems(items: MutableList<AddressDisplay>) {
        this.items = items
        notifyDataSetChanged()
    }

    /**
     * Clears and rebuilds the row's widget on every bind, so a recycled row keeps no previous
     * content.
     */
    inner class SuggestViewHolder(private val container: ViewGroup) : RecyclerView.ViewHolder(container) {

        fun bind(suggestItem: AddressDisplay) {
            container.removeAllViews()
            val widget = AddressItemWidget.create(container.context, suggestItem)
            if (suggestItem is RespAddressSuggestion && hasChevron(suggestItem)) {
                widget.setChevronIcon(container.context.resources.getDrawable(R.drawable.ic_chevron_right_black_18dp))
            }
            if(suggestItem is OtherAddressItem){
                widget.setChevronIcon(container.context.resources.getDrawable(R.drawable.ic_chevron_right_black_18dp));
            }
            container.addView(widget as View)
            // listMode is read at click time, so a row reacts to the mode the list is in when it
            // is tapped.
            container.setOnClickListener(View.OnClickListener {
                val listMode = this@SuggestAdapter3.listMode
                if (listMode == this@SuggestAdapter3.cityId) {
                    selectDetails(suggestItem, null)
                } else {
                    handleChosenItem(suggestItem)
                }
            })
        }

        /**
         * No chevron for buildings or for places without detail when the field is not focused, and
         * none for the already chosen city in the current filter city when the field is not
         * focused.
         */
        private fun hasChevron(suggestion: RespAddressSuggestion): Boolean {
            val info = suggestion.info
            val type = info.type
            val searchable = parent.isFocused()
            if (type.equals("building") && !searchable)
                return false
            if (type.equals("place") && (!info.hasDetail || !searchable))
                return false
            return !(type.equals("city") && choice.choosedCityAdrInfo != null && info.cityId == cityId2 && !searchable)
        }
    }

    companion object
}
