/*
 * Stateless singleton case of the sealed SearchKind hierarchy, like CitySearchMode.
 */
package lime.taxi.key.lib.ngui.suggest

object MapSearchMode : SearchKind()
