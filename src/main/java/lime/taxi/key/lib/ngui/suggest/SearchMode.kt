/*
 * Empty sealed base made Serializable so modes can travel inside fragment argument Bundles.
 */
package lime.taxi.key.lib.ngui.suggest

import java.io.Serializable

sealed class SearchMode: Serializable {

}
