/*
 * Lets a view report whether it currently has input focus.
 */
package lime.taxi.key.lib.ngui.address.suggest

interface Focusable {
    fun isFocused(): Boolean

}
