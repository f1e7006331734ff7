/*
 * Callback to move the map camera to a point, with an integer reason and an animation flag.
 */
package lime.taxi.key.lib.ngui.orderprogress

import lime.taxi.taxiclient.webAPIv2.Point

interface OnMapCameraUpdate {
    fun onMapCameraUpdate(position: Point, reason: Int, animated: Boolean)
}
