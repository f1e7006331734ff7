/*
 * Holds the callbacks a suggest adapter uses to read and drive its host screen: display flags,
 * messages and errors, the query text and view state, moving on with a chosen address, and
 * scheduling tasks.
 */
package lime.taxi.key.lib.ngui.address.adapter

import lime.taxi.key.lib.ngui.address.Address
import lime.taxi.key.lib.ngui.suggest.SearchKind

interface IParentToSuggestAdapter {
    fun isCompact(): Boolean
    fun isSuggestEnabled(): Boolean
    fun getDefaultText(): String?
    fun setSearchStatus(status: Int)
    fun showMessage(id: Int)
    fun showToast(msg: String)
    fun showError(error: String)
    fun hideSuggest()
    fun clearSuggest()
    fun setQuery(query: String, skipNextChange: Boolean = false)
    fun setViewState(state: SearchKind)
    fun gotoNextFragment(address: Address, callFromHistory: Boolean = false)
    fun scheduleTask(task: Runnable): Int
}
