/*
 * A SearchMode case carrying one flag, isFocusFirst, fixed at construction.
 */
package lime.taxi.key.lib.ngui.suggest

class FocusSearchMode(val isFocusFirst: Boolean) : SearchMode()
