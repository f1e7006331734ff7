/*
 * Pairs a button label with an optional action; null means clicking only closes.
 */
package lime.taxi.key.lib.ngui.utils

class DialogBtnData(
    val name: String,
    val action: (() -> Unit)?
)
