/*
 * A SearchMode subtype that carries one String value, ident.
 */
package lime.taxi.key.lib.ngui.suggest

class SearchModeOne(val ident: String) : SearchMode()
