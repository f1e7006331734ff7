/*
 * Empty sealed base for singleton search kinds such as CitySearchMode and MapSearchMode.
 */
package lime.taxi.key.lib.ngui.suggest

sealed class SearchKind {

}
