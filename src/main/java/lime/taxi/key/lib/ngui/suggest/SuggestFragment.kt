/*
 * A bottom-sheet dialog where the user picks a pickup or destination address by typing a query,
 * browsing history or favorites, or choosing on a map. One RecyclerView switches between three
 * adapters: history, favorites (selected history entries plus an "add favorite" row) and the
 * provider's suggestion list. setSearchKind and the favorites toggle decide which adapter is
 * shown. Text typed into the SearchView that last had focus drives addressProvider's search. A
 * chosen address is then saved as a favorite with a comment or written into the composing order
 * under the active ident, and finishWithResult pops the back stack and posts AddressChoiceHolder
 * at most once. parent and searchMode must be assigned before the view is created, and EventBus
 * registration lasts from onActivityCreated to onDestroyView.
 */
package lime.taxi.key.lib.ngui.suggest

import android.content.DialogInterface
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.design.widget.BottomSheetBehavior
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import de.greenrobot.event.EventBus
import kotlinx.android.synthetic.main.frmsuggest.*
import lime.taxi.key.id52.R
import lime.taxi.key.lib.dao.ComposingOrderData
import lime.taxi.key.lib.ngui.BackStackFragment
import lime.taxi.key.lib.ngui.AddressChoiceHolder
import lime.taxi.key.lib.ngui.BackStackTag
import lime.taxi.key.lib.ngui.ClientApplication
import lime.taxi.key.lib.ngui.KeyboardDialogFragment
import lime.taxi.key.lib.ngui.PaddedDividerDecoration
import lime.taxi.key.lib.ngui.frmChooseOnMap
import lime.taxi.key.lib.ngui.frmFavoriteAddress
import lime.taxi.key.lib.ngui.frmRedirect
import lime.taxi.key.lib.ngui.address.AbstractAddress
import lime.taxi.key.lib.ngui.address.AddressHolder
import lime.taxi.key.lib.ngui.address.AddressItem
import lime.taxi.key.lib.ngui.address.BaseAddress2
import lime.taxi.key.lib.ngui.address.NullAddress
import lime.taxi.key.lib.ngui.address.source.AddressHistoryManager
import lime.taxi.key.lib.ngui.address.source.AddressSource
import lime.taxi.key.lib.ngui.address.suggest.Focusable
import lime.taxi.key.lib.ngui.address.suggest.SuggestAdapter
import lime.taxi.key.lib.ngui.address.suggest.SuggestList
import lime.taxi.key.lib.ngui.address.suggest.SuggestView
import lime.taxi.key.lib.ngui.map.SnackbarHelper
import lime.taxi.key.lib.ngui.suggest.callback.CommentFragment
import lime.taxi.key.lib.ngui.suggest.callback.CommentParent
import lime.taxi.key.lib.service.Session
import lime.taxi.key.lib.service.task.AddressListLoadTask

/**
 * Implements several callback interfaces so that the suggestion list, the comment fragment and the
 * container can all call back into this one sheet.
 */
class SuggestFragment : KeyboardDialogFragment(),
    CommentParent,
    SuggestListener,
    SuggestCallback,
    Focusable,
    SuggestView {

    lateinit var parent: SuggestFragment2
    lateinit var searchMode: SearchMode
    /**
     * Starts as CitySearchMode and changes only through setSearchKind, which ignores calls made
     * while the view is not ready.
     */
    private var state: SearchKind = CitySearchMode
    /**
     * Guard that lets finishWithResult run only once, because both onDestroyView and the confirm
     * paths call it.
     */
    private var isRedirected: Boolean = false

    /**
     * Built by the address provider; shown whenever a query is typed or MapSearchMode is active.
     */
    lateinit var suggestAdapter: SuggestList
    private lateinit var historySuggestAdapter: SuggestAdapter
    private lateinit var favoriteSuggestAdapter: SuggestAdapter
    /**
     * The first close-button drawable seen, kept so applyCloseButtonState can restore it after
     * setting the icon to null.
     */
    private var cachedCloseIcon: Drawable? = null

    private val session: Session = Session.getInstance()
    val orderData: ComposingOrderData = session.appState.COMPOSINGORDER.composingOrderData
    private val addressProvider: AddressSource = session.settings.addressProvider

    /**
     * Set by onModeCleared to the history entry whose comment is being edited. While it is
     * non-null, refreshAddressMode goes to confirmFavoriteAddress even outside favorite mode. It
     * is cleared once the comment is saved.
     */
    private var pendingAddressRec: AddressHolder? = null

    /**
     * For IdentSearchMode the ident comes from the mode itself; otherwise it depends on which field
     * last had focus: the "from" field maps to order slot 1 and anything else to slot 2.
     */
    private fun getSearchAddrIdent(): String =
        if (searchMode is IdentSearchMode)
            (searchMode as IdentSearchMode).ident
        else
            if (edtSearchFrom == lastSelectedEdtSearh) {
                orderData.getNthIdent(1)
            } else {
                orderData.getNthIdent(2)
            }

    /**
     * Placeholder address used only to render the "add favorite" row with a plus icon; as a
     * NullAddress it carries no location.
     */
    private val favoriteEditItem: AbstractAddress = object : NullAddress() {
        override fun toAddressItem(): AddressItem = AddressItem(plusIcon(), "",
            getString(R.string.menu_pre_favorite_edit), "", "")

        private fun plusIcon(): Int = R.drawable.ic_plus
    }

    /**
     * Always appended as the last favorites row; onResult recognises it by identity (===) and
     * opens the favorites editor instead of selecting it.
     */
    private val addFavoriteRec: AddressHolder = object : AddressHolder(favoriteEditItem) {
        override fun toDisplayAddress(): AddressItem = AddressItem(
            address.toAddressItem(),
            false,
            false,
            ""
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.frmsuggest, container, false)

    /**
     * The adapters must exist before setupSearchViews and the listeners use them. History is shown
     * first, and refreshParent posts an AddressListLoadTask; when that task reaches
     * runOrDeferTask, it fills the history and favorites lists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        suggestAdapter = addressProvider.createResult(this)
        historySuggestAdapter = SuggestAdapter(this, this, this)
        favoriteSuggestAdapter = SuggestAdapter(this, this, this)
        rvAddresses.adapter = historySuggestAdapter
        // context!! requires the fragment to be attached here; the divider is inset by 21dp
        // converted to pixels.
        val didiver = ContextCompat.getDrawable(context!!, R.drawable.divider_recycler_view)!!
        val paddingLeft = session.dpToPx(21f)
        val decoration = PaddedDividerDecoration(didiver, paddingLeft)
        rvAddresses.addItemDecoration(decoration)

        setupRecyclerView(rvAddresses)
        refreshParent()
        // Stretch the bottom sheet to the height offered by the parent once the layout is ready
        ivChevron.post(object : Runnable {
                    override fun run() {
                        val dialog = dialog
                        if (dialog != null) {
                            val bottomSheet = dialog.findViewById<View>(R.id.design_bottom_sheet)
                            val behavior = BottomSheetBehavior.from(bottomSheet)
                            // Setting both the sheet height and the peek height to the parent's
                            // available height makes the collapsed sheet show at full size.
                            val height = parent.getAvailableHeight()
                            bottomSheet.layoutParams.height = height
                            behavior.peekHeight = height
                            view.requestLayout()
                        }
                    }
                })
        setupSearchViews()
    }

    override fun onStart() {
        super.onStart()
        val window = dialog!!.window
        if (window != null) {
            window.setWindowAnimations(-1)
        }
    }

    /**
     * Makes the from field current and hides the to field, then picks one of three setups. An
     * ident mode for slot 1 or for favorites, with an address already in the provider, jumps
     * straight to that address's details. A focus mode shows both fields prefilled from the order.
     * Any other mode prefills the single field from the order address for the ident.
     */
    private fun setupSearchViews() {
        lastSelectedEdtSearh = edtSearchFrom
        suggestAdapter.setLoading(true)
        setupSearchIcons()

        edtSearchTo.visibility = View.GONE
        if (searchMode is IdentSearchMode &&
            (getSearchAddrIdent() == orderData.getNthIdent(1) ||
                    getSearchAddrIdent() == "ident_favorite") &&
            addressProvider.address != null &&
            addressProvider.address !is NullAddress) {

            // Skips all query setup, but the click listeners are still installed before returning.
            suggestAdapter.selectDetails(null, addressProvider.address)
            setupClickListeners()
            return
        }

        setupClickListeners()

        if (searchMode is FocusSearchMode) {
            val to = edtSearchTo
            to.visibility = View.VISIBLE
            to.setOnQueryTextFocusChangeListener(focusListener)

            val adrFrom = orderData.addressFrom
            if (adrFrom !is NullAddress) {
                if (adrFrom is BaseAddress2) {
                    suggestAdapter.setFavorite(adrFrom, true)
                }

                val adrFromString = getAddressFirstLine(adrFrom)
                setSearchTextSilently(adrFromString, edtSearchFrom)
            }

            // The to field is filled from the order's second address entry (index 1), while the
            // from field uses addressFrom.
            val adrTo = orderData.addressList[1]
            if (adrTo !is NullAddress) {
                if (adrTo is BaseAddress2) {
                    suggestAdapter.setFavorite(adrTo, false)
                }

                val adrToString = getAddressFirstLine(adrTo)
                setSearchTextSilently(adrToString, edtSearchTo)
            }

            edtSearchTo.setOnQueryTextListener(searchQueryListener)
            // Whichever field gets focus here becomes lastSelectedEdtSearh through focusListener,
            // which also re-runs its query.
            if ((searchMode as FocusSearchMode).isFocusFirst) {
                edtSearchFrom.requestFocus()
            } else {
                edtSearchTo.requestFocus()
            }
        } else {
            // When the ident is not slot 1, the single field stands for the destination, so it
            // gets the destination hint.
            if (getSearchAddrIdent() != orderData.getNthIdent(1)) {
                val to = edtSearchFrom
                to.setQueryHint(resources.getString(R.string.suggest_hint_to))
            }

            // The favorites ident has no slot in the order, so nothing is prefilled for it.
            if (getSearchAddrIdent() != "ident_favorite") {
                val adrFrom = orderData.getAddressByIdent(getSearchAddrIdent()).address
                if (adrFrom !is NullAddress) {
                    if (adrFrom is BaseAddress2) {
                        suggestAdapter.setFavorite(adrFrom, true)
                    }

                    val address = session.appState.COMPOSINGORDER.composingOrderData.getAddressByIdent(getSearchAddrIdent()).address
                    setText(getAddressFirstLine(address))
                }
            }

            edtSearchFrom.requestFocus()
        }
    }

    private fun setupRecyclerView(rv: RecyclerView) {
        rv.layoutManager = LinearLayoutManager(context)
    }

    /**
     * Field text is the item's subtitle, or an empty string when the subtitle is null.
     */
    private fun getAddressFirstLine(adr: AbstractAddress): String {
        return adr.toAddressItem().subtitle ?: ""
    }

    private fun setupClickListeners() {
        // Touching the list takes focus from the active field and tells the parent. Returning
        // false lets the list still scroll and handle clicks.
        rvAddresses.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                lastSelectedEdtSearh.clearFocus()
                parent.onViewReady(lastSelectedEdtSearh)
                return false
            }
        })

        btnChooseOnMap.setClickListenter(object : View.OnClickListener {
            override fun onClick(view: View?) { openMapChooser() }
        })

        btnShowFavorite.setClickListenter(object : View.OnClickListener {
            override fun onClick(view: View?) {
                showFavoritesList(!btnShowFavorite.getStatePressed())
            }
        })

        edtSearchFrom.setOnQueryTextListener(searchQueryListener)
        edtSearchFrom.setOnQueryTextFocusChangeListener(focusListener)

        edtSearchFrom
            .findViewById<View>(R.id.search_close_btn)
            .setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Clears the favorite marker for that field's slot (true for from, false for to).
                // The empty query then reaches onQueryTextChange, which switches back to
                // CitySearchMode unless a search is still running.
                suggestAdapter.setFavorite(null, true)
                edtSearchFrom.setQuery("", true)
            }
        })
        edtSearchTo
            .findViewById<View>(R.id.search_close_btn)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    suggestAdapter.setFavorite(null, false)
                    edtSearchTo.setQuery("", true)
                }
            })
    }

    /**
     * If the parent still expects a return to the starting fragment, closing the sheet counts as a
     * cancelled choice. Otherwise the parent's views are reset unless its back stack is empty.
     * openMapChooser and the add-favorite row clear the flag first, so opening those screens does
     * not end the flow.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
        if (parent.needGoToFrmFromTag) {
            finishWithResult(false)
        } else {
            if (!parent.isBackStackEmpty) {
                parent.resetViews()
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Paired with the unregister in onDestroyView; onEventMainThread receives BackStackTag
        // events while registered.
        EventBus.getDefault().register(this)
    }

    fun openMapChooser() {
        parent.needGoToFrmFromTag = false
        parent.resetViews()
        // isFocused() tells the map chooser whether this address will need a comment.
        val mapFragment = frmChooseOnMap.newInstance(parent.backStackTag, getSearchAddrIdent(), isFocused())
        parent.openFragment(mapFragment)
    }

    /**
     * Asks for confirmation before deleting a history entry; answering No leaves the entry in
     * place.
     */
    override fun onModeSelected(historyAddressRec: AddressHolder) {
        AlertDialog.Builder(activity!!)
            .setTitle(R.string.menu_pre_delete_confirm)
            .setMessage(R.string.menu_pre_delete_confirm_delete)
            .setPositiveButton(R.string.app_yes, object : DialogInterface.OnClickListener {
                override fun onClick(dlg: DialogInterface?, btn: Int) {
                    deleteAddressRecord(historyAddressRec.address)
                }
            })
            .setNegativeButton(R.string.app_no, null)
            .show()
    }

    /**
     * Deletes the entry and saves it again as a holder built from the address alone, then reloads
     * the lists.
     */
    override fun onModeReset(historyAddressRec: AddressHolder) {
        val addressManager = AddressHistoryManager.getInstance()
        addressManager.deleteHistory(AddressHolder(historyAddressRec.address))
        addressManager.saveHistory(AddressHolder(historyAddressRec.address))
        refreshParent()
    }

    private fun refreshParent() {
        parent.postTask(AddressListLoadTask())
    }

    /**
     * Leaves the sheet for a back-stack placeholder. When a BackStackTag event arrives later,
     * refreshAddressMode sees pendingAddressRec and routes to confirmFavoriteAddress.
     */
    override fun onModeCleared(historyAddressRec: AddressHolder) {
        parent.replaceFragment(BackStackFragment.newInstance(parent.backStackTag))
        pendingAddressRec = historyAddressRec
    }

    /**
     * Arguments of any other type leave address unchanged.
     */
    fun handleAddressSelected(addr: Any?) {
        if (addr is AbstractAddress) {
            addressProvider.address = addr
        } else if (addr is AddressHolder) {
            addressProvider.address = addr.address
        }
        // The provider checks the address, requiring a comment when isFocused() is true. A true
        // result keeps the user here with the address details; a false result completes the choice
        // through refreshAddressMode.
        if (addressProvider.setAddressAndCheck(addressProvider.address, isFocused())) {
            showAddressSuggestions()
        } else {
            refreshAddressMode()
        }
    }

    private fun showAddressSuggestions() {
        setSearchKind(MapSearchMode)
        suggestAdapter.selectDetails(null, addressProvider.address)
    }

    fun onEventMainThread(event: BackStackTag) {
        refreshAddressMode()
    }

    /**
     * The favorites ident or a pending comment edit leads to the favorite flow; every other ident
     * writes into the order.
     */
    private fun refreshAddressMode() {
        if (getSearchAddrIdent() == "ident_favorite" || pendingAddressRec != null) {
            confirmFavoriteAddress()
        } else {
            saveSelectedAddress()
        }
    }

    /**
     * Prefers the pending history entry over the provider's address. With a comment, the address
     * is stored in history and the provider is cleared. A normal choice then closes the flow with
     * success, while a comment edit stays in the sheet and reloads the lists. Without a comment,
     * the user is sent to the "favorite_address" screen. With no address at all, the flow ends as
     * cancelled.
     */
    private fun confirmFavoriteAddress() {
        val adr = pendingAddressRec?.address ?: addressProvider.address
        if (adr != null) {
            val comment = addressProvider.comment
            if (comment != null) {
                AddressHistoryManager.getInstance().updateHistory(AddressHolder(adr, comment, true))
                addressProvider.clearAddress()
                if (pendingAddressRec == null) {
                    finishWithResult(true)
                } else {
                    parent.resetViews()
                    pendingAddressRec = null
                    refreshParent()
                }
            } else {
                parent.replaceFragment(BackStackFragment.newInstance("favorite_address"))
            }
        } else {
            finishWithResult(false)
        }
    }

    /**
     * Does nothing while no address is chosen. NULL_ADDRESS is still written into the order slot
     * but is never added to history.
     */
    private fun saveSelectedAddress() {
        if (addressProvider.address != null) {
            val order = session.appState.COMPOSINGORDER.composingOrderData
            order.setAddressByIdent(addressProvider.address, getSearchAddrIdent())
            if (addressProvider.address != AbstractAddress.NULL_ADDRESS) {
                AddressHistoryManager.getInstance().updateHistory(AddressHolder(addressProvider.address))
            }
            addressProvider.clearAddress()
            finishWithResult(true)
        }
    }

    /**
     * Resets frmRedirect's singletons, pops back to the parent's tag and posts
     * AddressChoiceHolder(needOrder). The isRedirected flag turns every later call into a no-op.
     */
    private fun finishWithResult(needOrder: Boolean) {
        if (isRedirected) return
        isRedirected = true
        frmRedirect.resetSingletons()
        (activity as frmRedirect).popBackStackTo(parent.backStackTag)
        EventBus.getDefault().post(AddressChoiceHolder(needOrder))
    }

    /** True while the sheet is shown, so the flow's end must close it. */
    val isFinal: Boolean
        get() = isAdded

    /** Closes the sheet when its flow ended elsewhere. */
    fun finishSearch() {
        dismissAllowingStateLoss()
    }

    override fun onResult(addr: Any?) {
        if (addr === addFavoriteRec) {
            parent.needGoToFrmFromTag = false
            val frmFavorite = frmFavoriteAddress.newInstance()
            parent.openFragmentWithTag(frmFavorite, "favorite_address", true)
        } else {
            handleAddressSelected(addr)
        }
    }

    override fun setText(searchText: String) {
        setSearchTextSilently(searchText, lastSelectedEdtSearh)
    }

    // Sets the text without triggering a new search
    private fun setSearchTextSilently(s: String, search: SearchView) {
        search.setOnQueryTextListener(null as SearchView.OnQueryTextListener?)
        search.setQuery(s, false)
        search.setOnQueryTextListener(searchQueryListener)
        // Also empties the suggestion list, because no search runs for the new text.
        suggestAdapter.showResults(ArrayList())
    }

    override fun setQueryText(s: String, bool: Boolean) {
        lastSelectedEdtSearh.setQuery(s, bool)
    }

    /**
     * A comment is needed only when the config asks for one and the ident is slot 1 or favorites.
     * For example, with the config flag on and the ident set to slot 2, the result is false.
     */
    override fun isFocused(): Boolean {
        val ident = getSearchAddrIdent()
        val config = session.settings.currentConfig
        return config.isNeedRequestCommentToAddress && (ident == orderData.getNthIdent(1) || ident == "ident_favorite")
    }

    /**
     * Passing d as true sends the address to refreshAddressMode even when the provider's check
     * passes.
     */
    override fun openAddress(adr: AbstractAddress, d: Boolean) {
        addressProvider.address = adr
        if (addressProvider.setAddressAndCheck(addressProvider.address, isFocused()) && !d) {
            setSearchKind(MapSearchMode)
            suggestAdapter.onAddressSelected(adr)
        } else {
            refreshAddressMode()
        }
    }

    override fun onCommentSubmitted() {
        val address = addressProvider.address
        // After the comment screen, the provider's current address goes through openAddress again.
        openAddress(address)
    }

    /**
     * Address-list load results go straight into the lists; any other task is handed to
     * suggestAdapter.postDelayedAction together with i.
     */
    fun runOrDeferTask(i: Int, task: Runnable) {
        if (task is AddressListLoadTask) {
            val items = task.lastAddresses
            showAddressLists(items)
        } else {
            suggestAdapter.postDelayedAction(i, task)
        }
    }

    /**
     * Sets this sheet as the comment fragment's parent so onCommentSubmitted comes back here.
     */
    override fun notifyDataChanged() {
        val fragment = CommentFragment()
        fragment.parent = this
        parent.replaceFragment(fragment)
    }

    override fun isSearchable(): Boolean {
        return addressProvider.address != null
    }

    override fun setVisibility(i: Int) {
        // The isViewReady guard keeps progressBar from being touched when no view exists.
        if (isViewReady) {
            val progressBar = progressBar
            progressBar.visibility = i
        }
    }

    override fun postTask(task: Runnable): Int {
        return parent.postTask(task)
    }

    override fun getQuery2(): String {
        return lastSelectedEdtSearh.query.toString()
    }

    override fun showMessage(resId: Int) {
        SnackbarHelper.showErrorResId(view, resId)
    }

    /**
     * Shows the text in the label under the active field instead of changing its query, so no
     * search is started.
     */
    override fun setQueryWithoutSearch(text: String) {
        val tv = if (lastSelectedEdtSearh == edtSearchFrom) tvPlaceAddressFrom else tvPlaceAddressTo
        tv.visibility = View.VISIBLE
        tv.text = text
    }

    override fun hideKeyboard() {
        if (isViewReady) {
            tvPlaceAddressFrom.visibility = View.GONE
            tvPlaceAddressTo.visibility = View.GONE
        }
    }

    /**
     * First set in setupSearchViews and then by focusListener. It decides which field setText,
     * getQuery2 and the slot choice in getSearchAddrIdent act on.
     */
    private lateinit var lastSelectedEdtSearh: SearchView

    private val colorEdtSearchDefault by lazy { resources.getColor(R.color.frm_order_primary_color) }

    private val colorEdtSearchAccent by lazy {
        val application = ClientApplication.getInstance()
        val color = application.resources.getColor(R.color.theme_accent)
        color
    }

    val closeButtonFrom by lazy {
        edtSearchFrom.findViewById<ImageView>(R.id.search_close_btn)
    }

    val closeButtonTo by lazy {
        edtSearchTo.findViewById<ImageView>(R.id.search_close_btn)
    }

    private val focusListener = object : View.OnFocusChangeListener {
        override fun onFocusChange(v: View?, hasFocus: Boolean) {
            // Runs on both focus gain and focus loss, so a field that just lost focus stays
            // current until another field gains focus. setLoading receives whether that field is
            // the from field.
            lastSelectedEdtSearh = v as SearchView
            suggestAdapter.setLoading(lastSelectedEdtSearh == edtSearchFrom)
            updateCloseButtons()
            if (hasFocus) {
                // Re-apply the query so suggestions are refreshed for the focused field
                val query = lastSelectedEdtSearh.query
                lastSelectedEdtSearh.setQuery("", false)
                lastSelectedEdtSearh.setQuery(query, true)
            }
        }
    }

    private fun setupSearchIcons() {
        setupFromIcon()
        setupToIcon()
    }

    /**
     * The from field's magnifier is tinted with the accent color and the to field's with the
     * default color, so the two fields can be told apart.
     */
    private fun setupFromIcon() {
        edtSearchFrom
            .findViewById<ImageView>(R.id.search_mag_icon)
            .setColorFilter(colorEdtSearchAccent, PorterDuff.Mode.SRC_ATOP)
    }

    private fun setupToIcon() {
        edtSearchTo
            .findViewById<ImageView>(R.id.search_mag_icon)
            .setColorFilter(colorEdtSearchDefault, PorterDuff.Mode.SRC_ATOP)
    }

    private fun updateCloseButtons() {
        applyCloseButtonState(
            closeButtonFrom,
            edtSearchFrom == lastSelectedEdtSearh
        )
        applyCloseButtonState(
            closeButtonTo,
            edtSearchTo == lastSelectedEdtSearh
        )
    }

    /**
     * A disabled close button also loses its icon; an enabled one gets the cached drawable back.
     */
    private fun applyCloseButtonState(closeButton: ImageView, enabled: Boolean) {
        closeButton.isEnabled = enabled
        if (closeButton.isEnabled) {
            closeButton.setImageDrawable(getCloseIcon(closeButton))
        } else {
            closeButton.setImageDrawable(null)
        }
    }

    /**
     * Caches the first drawable found; later calls reuse it even after the buttons' own drawables
     * are set to null.
     */
    private fun getCloseIcon(closeButton: ImageView): Drawable {
        if (cachedCloseIcon == null) {
            cachedCloseIcon = closeButton.drawable
        }
        return cachedCloseIcon!!
    }

    private val searchQueryListener: SearchView.OnQueryTextListener = object : SearchView.OnQueryTextListener {
        override fun onQueryTextChange(s: String): Boolean {
            // Example: typing "Len" switches to MapSearchMode, while clearing to "" with no search
            // running goes back to CitySearchMode and its history or favorites.
            if (s.isNotEmpty() || suggestAdapter.isSearching()) {
                setSearchKind(MapSearchMode)
            } else {
                setSearchKind(CitySearchMode)
            }
            suggestAdapter.showResults(ArrayList())
            // Typing drops the previously chosen address, so only a fresh selection can be
            // confirmed.
            addressProvider.address = null
            val searchAddresIdent = getSearchAddrIdent()
            // The favorites ident has no order slot, so the search gets no reference address.
            val nthAddress = if (searchAddresIdent == "ident_favorite")
                null
            else
                orderData
                    .getAddressByIdent(searchAddresIdent)
                    .address
            suggestAdapter.search(s, nthAddress)
            return false
        }

        override fun onQueryTextSubmit(query: String): Boolean {
            return false
        }
    }

    /**
     * CitySearchMode shows history or favorites according to the toggle; MapSearchMode shows the
     * suggestion adapter.
     */
    override fun setSearchKind(newState: SearchKind) {
        if (isViewReady) {
            state = newState
            if (state is CitySearchMode) {
                showFavoritesList(btnShowFavorite.getStatePressed())
            } else if (state is MapSearchMode) {
                rvAddresses.adapter = suggestAdapter
            }
        }
    }

    /**
     * When favorites are off, a non-empty query in the active field shows suggestions, and an
     * empty one shows history. The toggle's pressed state is then synced to the value passed in.
     */
    private fun showFavoritesList(b: Boolean) {
        if (b) {
            rvAddresses.adapter = favoriteSuggestAdapter
        } else {
            if (lastSelectedEdtSearh.query.isNotEmpty()) {
                rvAddresses.adapter = suggestAdapter
            } else {
                rvAddresses.adapter = historySuggestAdapter
            }
        }
        btnShowFavorite.setStatePressed(b)
    }

    private fun deleteAddressRecord(address: AbstractAddress) {
        val addressManager = AddressHistoryManager.getInstance()
        addressManager.deleteHistory(AddressHolder(address))
        refreshParent()
    }

    /**
     * History gets every entry, while favorites get only entries whose display item is selected,
     * plus the add row. For example, five entries with two selected give three favorites rows.
     */
    private fun showAddressLists(addressList: List<AddressHolder>) {
        historySuggestAdapter.setItems(addressList)
        val temp = ArrayList<AddressHolder>()
        for (curAddress in addressList) {
            if (curAddress.toDisplayAddress().isSelected) {
                temp.add(curAddress)
            }
        }

        temp.add(addFavoriteRec)
        favoriteSuggestAdapter.setItems(temp)
        historySuggestAdapter.notifyDataSetChanged()
        favoriteSuggestAdapter.notifyDataSetChanged()
    }
}
