/*
 * Callbacks a map screen gets on step, selection and loading changes.
 */
package lime.taxi.key.lib.ngui

interface MapScreen {
    fun onStepChanged(step: Int)
    fun onStepSelected(step: Int)
    fun onLoadingChanged(loading: Boolean)
}
