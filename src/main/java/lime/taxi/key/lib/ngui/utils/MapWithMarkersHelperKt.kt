/*
 * Converts the web API Point into Mapbox LatLng or GeoJSON points. GeoJSON takes longitude first.
 */
@file:JvmName("MapWithMarkersHelperKt")

package lime.taxi.key.lib.ngui.utils

import com.mapbox.mapboxsdk.geometry.LatLng
import lime.taxi.taxiclient.webAPIv2.Point

fun Point.toLatLng(): LatLng = LatLng(this.lat, this.lon)
fun LatLng.toMapboxPoint(): com.mapbox.geojson.Point = com.mapbox.geojson.Point.fromLngLat(this.longitude, this.latitude)
fun Point.toGeoPoint(): com.mapbox.geojson.Point = com.mapbox.geojson.Point.fromLngLat(this.lon, this.lat)
