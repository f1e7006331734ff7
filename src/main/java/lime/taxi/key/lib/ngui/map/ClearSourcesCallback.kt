/*
 * Empties the route, trip and marker sources that MapLayerManager draws from once the map is
 * ready. The sources and layers stay in the style, and nothing happens if the style is not loaded
 * yet.
 */
package lime.taxi.key.lib.ngui.map

import com.mapbox.geojson.Feature
import com.mapbox.geojson.LineString
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

internal object ClearSourcesCallback : OnMapReadyCallback {
    override fun onMapReady(mapboxMap: MapboxMap) {
        // One feature holding a line with no coordinates is reused for line and symbol sources
        // alike. An id that is missing, or that does not hold a GeoJsonSource, is skipped by the
        // safe cast.
        mapboxMap.getStyle()?.let { style ->
            val emptyPath = Feature.fromGeometry(LineString.fromLngLats(ArrayList()))

            (style.getSource(MapLayerManager.pathSourceId) as? GeoJsonSource)?.setGeoJson(emptyPath)
            (style.getSource(MapLayerManager.compoundAdrSourceId) as? GeoJsonSource)?.setGeoJson(emptyPath)

            (style.getSource(MapLayerManager.addressesSourceId) as? GeoJsonSource)?.setGeoJson(emptyPath)
            (style.getSource(MapLayerManager.autoMarkersSourceId) as? GeoJsonSource)?.setGeoJson(emptyPath)

            (style.getSource(MapLayerManager.tripAutoSourceId) as? GeoJsonSource)?.setGeoJson(emptyPath)
            (style.getSource(MapLayerManager.tripPathSourceId) as? GeoJsonSource)?.setGeoJson(emptyPath)
        }
    }
}
