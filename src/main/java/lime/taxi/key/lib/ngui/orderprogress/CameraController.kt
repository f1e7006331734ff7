/*
 * Contract for easing the map camera to a point, optionally forced.
 */
package lime.taxi.key.lib.ngui.orderprogress

import lime.taxi.taxiclient.webAPIv2.Point

public interface CameraController
{
    fun moveCamera(coord: Point, animationMs: Int, bForce: Boolean)
}
