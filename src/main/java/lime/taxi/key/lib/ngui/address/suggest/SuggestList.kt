/*
 * Base adapter for suggestion lists tied to a SuggestView, declaring the search, result,
 * selection, favorite and loading hooks that subclasses implement.
 */
package lime.taxi.key.lib.ngui.address.suggest

import android.support.v7.widget.RecyclerView

import lime.taxi.key.id52.R
import lime.taxi.key.lib.ngui.ClientApplication
import lime.taxi.key.lib.ngui.address.AbstractAddress
import lime.taxi.key.lib.ngui.address.AddressDisplay
import lime.taxi.key.lib.ngui.address.BaseAddress2

abstract class SuggestList(val parent: SuggestView) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    abstract fun postDelayedAction(delayMillis: Int, r: Runnable)
    abstract fun search(addressPrepared: String, oldAddress: AbstractAddress?)
    abstract fun showResults(foundAddresses: List<Any>)
    abstract fun isSearching(): Boolean
    abstract fun onAddressSelected(address: AbstractAddress?)
    abstract fun selectDetails(displayAddress: AddressDisplay?, oldAddress: AbstractAddress?)
    abstract fun setFavorite(address: BaseAddress2?, mode: Boolean)
    abstract fun setLoading(loading: Boolean)

    companion object {
        // Read once from the application's integer resource when the companion is first used; the
        // private setter means only code inside SuggestList can change it.
        var minCharacters = ClientApplication.getInstance().resources.getInteger(R.integer.search_min_characters)
            private set
    }
}
