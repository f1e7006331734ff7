/*
 * Drives the address suggestion list through tasks that the parent schedules and later passes back
 * to scheduleSearch, where each is told apart by its type. Typing waits for a 500 ms pause and
 * then starts a search task. Only the result whose request id matches the latest search replaces
 * the items. Picking a suggestion that needs resolving starts an address task tracked by
 * pendingRequestId, and new searches are held back until it returns. The resolved address then
 * either goes to onAddressPicked2, which stores it and loads a follow-up list ending with a
 * manual-entry item, or is passed straight to the parent's next fragment.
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

import java.util.ArrayList

import lime.taxi.key.id52.R
import lime.taxi.key.lib.ngui.ListItemAddressWidget
import lime.taxi.key.lib.ngui.address.Address
import lime.taxi.key.lib.ngui.address.BaseAddress2
import lime.taxi.key.lib.ngui.address.IAddressListItem
import lime.taxi.key.lib.ngui.address.MapAddress
import lime.taxi.key.lib.ngui.address.YandexAddress
import lime.taxi.key.lib.ngui.address.suggest.CommentSuggest
import lime.taxi.key.lib.ngui.address.suggest.CustomSuggestGoogle
import lime.taxi.key.lib.ngui.address.suggest.ManualSuggest
import lime.taxi.key.lib.ngui.suggest.StateSuggest
import lime.taxi.key.lib.ngui.utils.debounce.setDebouncedClickListener
import lime.taxi.key.lib.service.AppServices
import lime.taxi.key.lib.service.tasks.AddressListTask
import lime.taxi.key.lib.service.tasks.GoogleAddressTask
import lime.taxi.key.lib.service.tasks.GoogleSearchTask

class SuggestGoogleAddressAdapter(parent: IParentToSuggestAdapter) : ISuggestAddressAdapter(parent) {
    private val appService = AppServices.instance
    /**
     * Id of the newest search task; results carrying any other id are ignored, so a slow older
     * search cannot overwrite newer results.
     */
    private var searchRequestId: Int? = null
    /**
     * Non-null while an address resolution is outstanding; the delayed search in
     * onAddressTextChanged checks it and skips the search. It is cleared when the address task
     * comes back.
     */
    private var pendingRequestId: Int? = null

    private val addressProvider = this.appService.services.addressProvider

    private val holders = mutableListOf<SuggestAddrHolder>()

    private val handler = Handler(Looper.getMainLooper())
    private var suggestItems: List<IAddressListItem> = listOf()

    override fun getItemCount(): Int {
        return suggestItems.size
    }

    private fun getSuggestItem(pos: Int): IAddressListItem = suggestItems[pos]

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is SuggestAddrHolder) {
            holder.bind(getSuggestItem(position))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.suggest_address_history_item, parent, false)

        val itemHolder = SuggestAddrHolder(view as FrameLayout)
        holders.add(itemHolder)
        return itemHolder
    }

    override fun isSuggestVisible(): Boolean {
        return false
    }

    /**
     * A non-null address takes priority; otherwise the branch depends on the item's type. Any item
     * that is not a comment or manual suggestion is cast to CustomSuggestGoogle, and a different
     * type throws ClassCastException.
     */
    override fun onAddressSelected(add: IAddressListItem?, address: Address?) {
        if (address != null) {
            addressProvider.setAddress(address)
            // Trimming removes the edge space left when primary or secondary is empty.
            val fullName = addressProvider.lastSelectedAddress.toDisplayAddress().primary + " " + addressProvider.lastSelectedAddress.toDisplayAddress().secondary
            this.parent.showError(fullName.trim())
            this.onAddressPicked2(addressProvider.lastSelectedAddress)
        } else if (add is CommentSuggest) {
            addressProvider.setAddressComment(add.text)
            this.parent.gotoNextFragment(addressProvider.lastSelectedAddress)
        } else if (add is ManualSuggest) {
            this.parent.clearSuggest()
        } else {
            val googleSuggest = add as CustomSuggestGoogle
            val query = googleSuggest.displayText
            this.parent.setQuery(query, false)
            this.parent.setSearchStatus(0)
            this.pendingRequestId = this.parent.scheduleTask(GoogleAddressTask(googleSuggest.type))
        }
    }

    /**
     * The cast is unchecked, so elements of another type fail only later, when they are bound or
     * selected.
     */
    override fun setItems(items: List<Any>) {
        this.updateItems(items as List<IAddressListItem>)
    }

    override fun onAddressPicked(address: Address?) {
        if (address == null) {
            return
        }

        // Map addresses are stored and the suggestions cleared. A Yandex address goes to the
        // follow-up list only when suggestions are enabled and its comment is empty; every other
        // address goes to the next fragment.
        if (address is MapAddress) {
            addressProvider.setAddress(address)
            this.parent.clearSuggest()
        } else {
            if (address is YandexAddress && this.parent.isSuggestEnabled() && TextUtils.isEmpty(address.comment)) {
                this.onAddressPicked2(address)
            } else {
                this.parent.gotoNextFragment(address)
            }
        }
    }

    private fun onAddressPicked2(add: Address) {
        addressProvider.setAddress(add)
        this.parent.setSearchStatus(0)
        this.parent.setViewState(StateSuggest.instance)
        this.parent.scheduleTask(AddressListTask(add, false))
    }

    override fun onAddressTextChanged(query: String, oldAdd: Address?) {
        // Short queries return before the callbacks are removed, so a search queued for an earlier
        // longer query still runs.
        if (query.length < ISuggestAddressAdapter.minCharacters) {
            return
        }

        // Each change cancels the queued search and restarts the 500 ms wait, so typing "abc"
        // quickly and then pausing searches once for "abc".
        this.handler.removeCallbacksAndMessages(null)
        this.handler.postDelayed({
            if (this.pendingRequestId == null) {
                requestSearch(query)
            }
        }, 500L)
    }

    override fun setLoading(loading: Boolean) {
    }

    override fun scheduleSearch(requestId: Int, task: Runnable) {
        // A search task is applied only if it is the latest one; a null result list leaves the
        // current items unchanged.
        if (task is GoogleSearchTask && requestId == this.searchRequestId) {
            this.parent.setSearchStatus(8)

            val items = task.results
            if (items != null) {
                this.updateItems(items)
            }
        }
        if (task is GoogleAddressTask) {
            this.parent.setSearchStatus(8)
            pendingRequestId = null
            val address = task.googleAddress
            if (address != null) {
                // A street-level answer is not final: the query is refilled as "street, building,
                // " so the user can keep typing, and a prompt asks for more detail.
                if (address.type == "street") {
                    this.parent.setQuery(address.street + ", " + address.building + ", ", false)
                    this.parent.showMessage(R.string.suggest_please_specify_request)
                } else {
                    // Compact mode always goes to the follow-up list, whatever the comment and
                    // suggestion settings.
                    if (((!address.hasComment() && this.parent.isSuggestEnabled())) || this.parent.isCompact()) {
                        this.onAddressPicked2(address)
                    } else {
                        addressProvider.setAddress(task.googleAddress)
                        this.parent.gotoNextFragment(addressProvider.lastSelectedAddress)
                    }
                    // Returning here skips the AddressListTask check below for a resolved address.
                    return
                }
            } else {
                this.parent.showMessage(R.string.suggest_please_specify_request)
            }
        }
        if (task is AddressListTask) {
            this.parent.setSearchStatus(8)
            // Copied into a new list, so appending the manual item never changes the task's own
            // list.
            val addresses = ArrayList(task.addresses)
            this.setItemsWithManual(addresses)
        }
    }

    /**
     * Replaces the whole list and redraws every row, with no per-item diff.
     */
    private fun updateItems(items: List<IAddressListItem>) {
        this.suggestItems = items
        this.notifyDataSetChanged()
    }

    private fun setItemsWithManual(list: List<IAddressListItem>) {
        val changedList = ArrayList(list)
        changedList.add(ManualSuggest())
        this.updateItems(changedList)
    }

    private fun requestSearch(query: String) {
        this.parent.setSearchStatus(0)
        this.searchRequestId = this.parent.scheduleTask(GoogleSearchTask(query))
    }

    override fun bindLimeAddress(add: BaseAddress2, hasError: Boolean) {
        this.setLoading(hasError)
    }

    inner class SuggestAddrHolder(private val container: ViewGroup) : RecyclerView.ViewHolder(container) {
        fun bind(suggestItem: IAddressListItem) {
            // Holders are reused, so the old widget is removed and a fresh one is built for each
            // bind.
            container.removeAllViews()
            val create = ListItemAddressWidget.create(container.context, suggestItem)
            // Only a CommentSuggest that is not also a ManualSuggest skips this branch and gets no
            // chevron; every other item enters it.
            when (suggestItem) {
                is ManualSuggest, !is CommentSuggest -> {
                    // With suggestions off, only a Google suggestion whose comment is "street"
                    // gets a chevron; with suggestions on, every item in this branch gets one.
                    if (!this@SuggestGoogleAddressAdapter.parent.isSuggestEnabled()) {
                        val googleSuggest =  if (suggestItem is CustomSuggestGoogle) suggestItem else null
                        if (googleSuggest != null) {
                            if (googleSuggest.comment == "street") {
                                create.setChevronIcon(ContextCompat.getDrawable(container.context, R.drawable.ic_chevron_right_black_18dp))
                            }
                        }
                    } else {
                        create.setChevronIcon(ContextCompat.getDrawable(container.context, R.drawable.ic_chevron_right_black_18dp))
                    }
                }
            }

            container.addView(create)

            // The click passes a null address, so onAddressSelected picks its action from the
            // item's type alone.
            setDebouncedClickListener(container, {
                this@SuggestGoogleAddressAdapter.onAddressSelected(suggestItem, null)
            })
        }
    }
}
