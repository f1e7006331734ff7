package lime.taxi.key.lib.utils

import kotlin.math.abs

import lime.taxi.key.lib.service.Session
import lime.taxi.taxiclient.webAPIv2.Point

/**
 * abs keeps the result non-negative; for example, 1.25 km becomes 1250.0 meters.
 */
object PointDistance {
    // The session reports the distance in kilometres; converted to meters here.
    fun Point.pointDistanceInMeters(point: Point): Double =
        abs(Session.getInstance().getDistance(lat, lon, point.lat, point.lon)) * 1000
}
