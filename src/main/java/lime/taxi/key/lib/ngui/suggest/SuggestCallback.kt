/*
 * Single-method callback that receives an untyped, possibly null result object.
 */
package lime.taxi.key.lib.ngui.suggest

interface SuggestCallback {
	fun onResult(result: Any?)
}
