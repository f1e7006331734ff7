/*
 * A singleton AutoZoomState value with one shared instance.
 */
package lime.taxi.key.lib.ngui.utils

object AutoZoomBig : AutoZoomState()
