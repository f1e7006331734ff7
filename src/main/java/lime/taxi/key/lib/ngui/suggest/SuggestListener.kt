package lime.taxi.key.lib.ngui.suggest

import lime.taxi.key.lib.ngui.address.AddressHolder

/**
 * Callback for mode selected, cleared or reset events, each given the affected AddressHolder.
 */
interface SuggestListener {
	fun onModeSelected(h: AddressHolder)
	fun onModeCleared(h: AddressHolder)
	fun onModeReset(h: AddressHolder)
}
