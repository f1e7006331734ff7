package lime.taxi.key.lib.utils

import kotlin.math.abs

import lime.taxi.key.lib.utils.PointDistance.pointDistanceInMeters
import lime.taxi.taxiclient.webAPIv2.DistrictInfo
import lime.taxi.taxiclient.webAPIv2.Point

object DistrictDistance {

    /**
     * Determines the distance from the given [point] to the [districtInfo]
     * by checking against the district bounds and selecting the appropriate edge
     * or corner distance logic. Returns distance in meters.
     */
    fun distanceToDistrict(point: Point, districtInfo: DistrictInfo): Double = when {
        // Bounds are inclusive, so a point exactly on an edge counts as inside and yields 0.0. The
        // inside check must come first, because the next two branches each test only one axis.
        isInsideDistrict(point, districtInfo) -> 0.0
        // Latitude is inside but longitude is outside, so the nearest point lies on the east or
        // west edge at the same latitude.
        isWithinLatBounds(point, districtInfo) -> distanceToNearestLonEdge(point, districtInfo)
        isWithinLonBounds(point, districtInfo) -> distanceToNearestLatEdge(point, districtInfo)
        else -> distanceToNearestCorner(point, districtInfo)
    }

    /**
     * Checks if point lies within both latitude and longitude bounds (inside the district).
     */
    private fun isInsideDistrict(point: Point, info: DistrictInfo): Boolean =
        isWithinLatBounds(point, info) && isWithinLonBounds(point, info)

    /**
     * Checks if the point's latitude is within the district's latitude range.
     */
    private fun isWithinLatBounds(point: Point, info: DistrictInfo): Boolean =
        point.lat >= info.bound_latsw && point.lat <= info.bound_latne

    /**
     * Checks if the point's longitude is within the district's longitude range.
     */
    private fun isWithinLonBounds(point: Point, info: DistrictInfo): Boolean =
        point.lon >= info.bound_lonsw && point.lon <= info.bound_lonne

    /**
     * Computes the distance from the point to the nearest edge along longitude.
     */
    private fun distanceToNearestLonEdge(point: Point, info: DistrictInfo): Double {
        // Ties go to the south-west edge. Example: sw 10.0, ne 10.2, point lon 10.5 picks 10.2.
        val edgeLon = if (abs(info.bound_lonne - point.lon) < abs(info.bound_lonsw - point.lon)) {
            info.bound_lonne
        } else {
            info.bound_lonsw
        }
        val nearestPoint = Point(point.lat, edgeLon)
        return distanceInMeters(point, nearestPoint)
    }

    /**
     * Computes the distance from the point to the nearest edge along latitude.
     */
    private fun distanceToNearestLatEdge(point: Point, info: DistrictInfo): Double {
        // Ties go to the south-west edge, as for longitude.
        val edgeLat = if (abs(info.bound_latne - point.lat) < abs(info.bound_latsw - point.lat)) {
            info.bound_latne
        } else {
            info.bound_latsw
        }
        val nearestPoint = Point(edgeLat, point.lon)
        return distanceInMeters(point, nearestPoint)
    }

    /**
     * Computes the distance from the point to the nearest corner of the district.
     */
    private fun distanceToNearestCorner(point: Point, info: DistrictInfo): Double {
        // Both axes are outside, so the nearest bound on each axis gives the corner.
        val edgeLat = if (abs(info.bound_latne - point.lat) < abs(info.bound_latsw - point.lat)) {
            info.bound_latne
        } else {
            info.bound_latsw
        }
        val edgeLon = if (abs(info.bound_lonne - point.lon) < abs(info.bound_lonsw - point.lon)) {
            info.bound_lonne
        } else {
            info.bound_lonsw
        }
        val cornerPoint = Point(edgeLat, edgeLon)
        return distanceInMeters(point, cornerPoint)
    }

    /**
     * Calculates the distance in meters between two geographic points.
     */
    fun distanceInMeters(one: Point, two: Point): Double {
        return PointDistance.run {
            one.pointDistanceInMeters(two)
        }
    }
}
