/*
 * Stateless singleton case of the sealed SearchKind hierarchy, compared by identity.
 */
package lime.taxi.key.lib.ngui.suggest

object CitySearchMode : SearchKind()
