/*
 * Converts map and web API coordinates into GeoJSON points, which take longitude first.
 */
package lime.taxi.key.lib.ngui.map

import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.geometry.LatLng
import lime.taxi.taxiclient.webAPIv2.Point as ParamPoint

fun LatLng.toPoint(): Point {
	return Point.fromLngLat(longitude, latitude)
}

fun ParamPoint.toMapboxPoint(): Point {
	return Point.fromLngLat(lon, lat)
}
