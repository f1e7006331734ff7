/*
 * Lists what the suggestion list needs from its host view: the query text, focus state,
 * visibility, opening a chosen address, and messages. postTask runs a task and returns an id; the
 * adapter compares that id with the one passed to postDelayedAction.
 */
package lime.taxi.key.lib.ngui.address.suggest

import lime.taxi.key.lib.ngui.address.AbstractAddress
import lime.taxi.key.lib.ngui.suggest.SearchKind

interface SuggestView {
    fun isFocused(): Boolean

    fun isSearchable(): Boolean
    fun getQuery2(): String
    fun setText(detail: String)

    fun openAddress(addressProvider: AbstractAddress, urgent: Boolean = false)
    fun setVisibility(visible: Int)

    fun setQueryWithoutSearch(value: String)
    fun setQueryText(address: String, withCallback: Boolean = false)
    fun setSearchKind(searchKind: SearchKind)
    fun notifyDataChanged()

    fun postTask(delayedAction: Runnable): Int
    fun hideKeyboard()
    fun showMessage(message: Int)
}
