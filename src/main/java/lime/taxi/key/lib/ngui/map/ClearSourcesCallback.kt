package lime.taxi.key.lib.ngui.map

import com.mapbox.geojson.Feature
import com.mapbox.geojson.LineString
import com.mapbox.mapboxsdk.maps.com8
import com.mapbox.mapboxsdk.maps.lpt4
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

/**
 * Stateless, so one instance serves every clearRoutes call. It empties sources rather than
 * removing them, so layers and anchors stay and later set calls reuse them.
 */
internal object ClearSourcesCallback : lpt4 {
    override fun do__2(mapboxMap: com8) {
        // Sources not yet created fail the `as?` cast and are skipped. One empty LineString
        // feature replaces the previous content of each source.
        mapboxMap.do__3()?.let { style ->
            val emptyPath = Feature.fromGeometry(LineString.fromLngLats(ArrayList()))

            (style.do__4(MapLayerManager.pathSourceId) as? GeoJsonSource)?.do__2(emptyPath)
            (style.do__4(MapLayerManager.compoundAdrSourceId) as? GeoJsonSource)?.do__2(emptyPath)

            (style.do__4(MapLayerManager.addressesSourceId) as? GeoJsonSource)?.do__2(emptyPath)
            (style.do__4(MapLayerManager.autoMarkersSourceId) as? GeoJsonSource)?.do__2(emptyPath)

            (style.do__4(MapLayerManager.tripAutoSourceId) as? GeoJsonSource)?.do__2(emptyPath)
            (style.do__4(MapLayerManager.tripPathSourceId) as? GeoJsonSource)?.do__2(emptyPath)
        }
    }
}
