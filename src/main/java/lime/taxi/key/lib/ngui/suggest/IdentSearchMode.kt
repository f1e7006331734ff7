/*
 * A SearchMode case carrying a single ident string fixed at construction.
 */
package lime.taxi.key.lib.ngui.suggest

class IdentSearchMode(val ident: String) : SearchMode()
