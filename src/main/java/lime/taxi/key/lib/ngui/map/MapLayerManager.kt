/*
 * Draws taxi map overlays on a Mapbox map: route and trip lines, a dotted compound-address line,
 * car markers, and address or arriving markers. Every public method defers its work through
 * getMapAsync and reads the loaded style. It then creates or re-adopts the matching GeoJSON source
 * and layer and replaces that source's data. Layer order hangs on two empty separator layers:
 * lines go below the first, car symbols directly above it, and address symbols above the second,
 * so address markers draw over cars and cars over lines. Sources persist in the style, so the
 * cached fields are rebound from it whenever a source already exists.
 */
package lime.taxi.key.lib.ngui.map

import android.graphics.BitmapFactory

import com.google.gson.JsonObject
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Geometry
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

import lime.taxi.key.id52.R
import lime.taxi.key.lib.ngui.icon.MarkerIcons
import lime.taxi.key.lib.service.Session
import lime.taxi.key.lib.service.state.ArrivedState
import lime.taxi.key.lib.service.state.AssignedState

class MapLayerManager(
        private val mapView: MapView,
        val iconProvider: MarkerIcons
) {
    /**
     * Each cached source is set only by its init method and is read right after that init, inside
     * the same map-ready callback.
     */
    private var addressesSource: GeoJsonSource? = null
    private var pathSource: GeoJsonSource? = null
    private var compoundAdrSource: GeoJsonSource? = null
    private var autoMarkersSource: GeoJsonSource? = null
    private var tripAutoSource: GeoJsonSource? = null
    private var tripPathSource: GeoJsonSource? = null
    /**
     * Last time-icon index installed as the arriving image, or -1 once the arrived-state icon is
     * in place. It starts at 0.
     */
    private var selectedIndex: Int = 0

    /**
     * These ids are the style's keys for both lookup and creation; ClearSourcesCallback reads the
     * same source ids, so renaming one here changes what it clears.
     */
    companion object {
        internal val addressesSourceId = "addresses_source"
        internal val addressesLayerId = "addresses_layer"

        internal val compoundAdrSourceId = "compound_adr_with_path_source"
        internal val compoundAdrLayerId = "compound_adr_with_path_layer"

        /**
         * The separator source and layer ids name empty anchors created by initSeparators; they
         * are never given data.
         */
        internal val sourceSeparator2Id = "source_separator_2"
        internal val tripAutoSourceId = "trip_auto_source"
        internal val tripAutoLayerId = "trip_auto_layer"

        internal val autoMarkersSourceId = "source_auto_markers"
        internal val layerSeparator2Id = "layer_separator_2"
        internal val autoMarkersLayerId = "layer_auto_markers"
        internal val tripPathSourceId = "trip_path_source"
        internal val tripPathLayerId = "trip_path_layer"

        internal val pathSourceId = "path_source"
        internal val sourceSeparatorId = "source_separator"
        internal val pathLayerId = "path_layer"
        internal val layerSeparatorId = "layer_separator"
    }

    /**
     * Replaces the car-marker source's data with the given features as one collection. An empty
     * list clears the car markers but keeps the layer.
     */
    fun setAddressFeatures(features: List<Feature>) {
        mapView.getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(mapboxMap: MapboxMap) {
                // When the callback gets null from getStyle(), the update is dropped without retry.
                mapboxMap.getStyle()?.let { style ->
                    initAutoMarkers(style = style)
                    val featureCollection = FeatureCollection.fromFeatures(features)
                    autoMarkersSource?.setGeoJson(featureCollection)
                }
            }
        })
    }

    /**
     * Replaces the route line with a single feature; the path layer is created on first use, below
     * the first separator.
     */
    fun setPathFeature(feature: Feature) {
        mapView.getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(mapboxMap: MapboxMap) {
                mapboxMap.getStyle()?.let { style ->
                    initPathSource(style = style)
                    pathSource!!.setGeoJson(feature)
                }
            }
        })
    }

    /**
     * Puts one point with icon_name arriving_icon_name into the shared addresses source, replacing
     * any route points shown there. The bitmap for that name is registered only by
     * updateArrivingIcon.
     */
    fun showArrivingMarker(point: Point) {
        val pointFeature = point as Geometry
        val propObject = JsonObject()
        propObject.addProperty("icon_name", "arriving_icon_name")

        val feature = Feature.fromGeometry(pointFeature, propObject)

        mapView.getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(mapboxMap: MapboxMap) {
                mapboxMap.getStyle()?.let { style ->
                    initAddressesSource(style)
                    addressesSource!!.setGeoJson(feature)
                }
            }
        })
    }

    /**
     * Swaps the bitmap registered as arriving_icon_name, so the marker from showArrivingMarker
     * changes look without touching its source. In AssignedState a new index installs the time
     * icon for that index. In ArrivedState the man icon is installed once and selectedIndex
     * becomes -1, so repeat calls do nothing until an AssignedState call brings a time icon back.
     * Because selectedIndex starts at 0, a first AssignedState call with index 0 installs nothing.
     */
    fun updateArrivingIcon(index: Int) {
        mapView.getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(mapboxMap: MapboxMap) {
                mapboxMap.getStyle()?.let { style ->
                    val state = Session.getInstance().appState.state
                    if (selectedIndex != index && state is AssignedState) {
                        selectedIndex = index
                        style.removeImage("arriving_icon_name")
                        style.addImage("arriving_icon_name", iconProvider.createTimeIcon(index))
                    } else if (state is ArrivedState && selectedIndex != -1){
                        style.removeImage("arriving_icon_name")
                        style.addImage("arriving_icon_name", iconProvider.getManIcon().getBitmap())
                        selectedIndex = -1
                    }
                }
            }
        })
    }

    /**
     * Shares addressesSourceId with showArrivingMarker, whichever call creates the source.
     */
    fun showRoutePoints(addressPointList: List<Point>) {
        // Features are built by the caller before the map is ready; only the source update waits
        // for the callback.
        val features = buildAddressFeatures(addressPointList)

        mapView.getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(mapboxMap: MapboxMap) {
                mapboxMap.getStyle()?.let { style ->
                    initWaypointsSource(style)
                    addressesSource!!.setGeoJson(FeatureCollection.fromFeatures(features))
                }
            }
        })
    }

    /**
     * Replaces the dotted compound-address line data with the given features as one collection.
     */
    fun setCompoundAdrFeatures(features: List<Feature>) {
        mapView.getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(mapboxMap: MapboxMap) {
                mapboxMap.getStyle()?.let { style ->
                    initCompoundAdrSource(style)
                    val featureCollection = FeatureCollection.fromFeatures(features)
                    compoundAdrSource!!.setGeoJson(featureCollection)
                }
            }
        })
    }

    /**
     * Goes through initTripSources, which sets up both trip sources. Whichever trip setter runs
     * first creates the car layer and the trip line together.
     */
    fun setTripAutoFeature(feature: Feature) {
        mapView.getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(mapboxMap: MapboxMap) {
                mapboxMap.getStyle()?.let { style ->
                    initTripSources(style = style)
                    tripAutoSource!!.setGeoJson(feature)
                }
            }
        })
    }

    /**
     * Shares initTripSources with setTripAutoFeature, so the trip car source exists after this
     * too, though it is left empty.
     */
    fun setTripPathFeature(feature: Feature) {
        mapView.getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(mapboxMap: MapboxMap) {
                mapboxMap.getStyle()?.let { style ->
                    initTripSources(style = style)
                    tripPathSource!!.setGeoJson(feature)
                }
            }
        })
    }

    /**
     * Removes the addresses layer and source only when the layer exists. It drops the cached
     * source so the next showRoutePoints or showArrivingMarker rebuilds both. Registered images
     * stay in the style.
     */
    fun removeAddresses() {
        mapView.getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(mapboxMap: MapboxMap) {
                mapboxMap.getStyle()?.let { style ->
                    style.getLayer(addressesLayerId)?.apply {
                        // The layer goes before its source, because Mapbox does not remove a
                        // source that a layer still uses.
                        style.removeLayer(addressesLayerId)
                        style.removeSource(addressesSourceId)
                        addressesSource = null
                    }
                }
            }
        })
    }

    /**
     * Empties the six data sources through ClearSourcesCallback, leaving layers, sources and
     * cached fields in place for later setters to reuse.
     */
    fun clearRoutes() {
        mapView.getMapAsync(ClearSourcesCallback)
    }

    /**
     * Creates the car-marker source and its symbol layer on first use, or rebinds the cached field
     * to the source already in the style.
     */
    private fun initAutoMarkers(style: Style) {
        val source = style.getSource(autoMarkersSourceId)

        if (source == null) {
            // The separators must exist before addLayerAbove can anchor to layerSeparatorId.
            initSeparators(style)

            // The car bitmap is shared with initTripSources under auto_icon_name and is decoded
            // only when the style lacks it.
            val carIcon = style.getImage("auto_icon_name")
            if (carIcon == null) {
                val bmpCarIcon = BitmapFactory.decodeResource(mapView.resources, R.drawable.car)
                style.addImage("auto_icon_name", bmpCarIcon)
            }

            autoMarkersSource = GeoJsonSource(
                    autoMarkersSourceId,
                    FeatureCollection.fromFeatures(arrayListOf())
            )

            style.addSource(autoMarkersSource!!)

            val symbolLayer = SymbolLayer(autoMarkersLayerId, autoMarkersSourceId)
            // Icon size grows exponentially with zoom, base 1.3, from 0 at zoom 0 to 1.5 at zoom
            // 18. At zoom 9 the factor is (1.3^9 - 1)/(1.3^18 - 1), about 9.6/111.5 or 0.086,
            // giving a size of about 0.13, so cars stay small until close zoom. Each icon is
            // rotated by its feature's azimuth property.
            symbolLayer.withProperties(
                PropertyFactory.iconSize(
                    Expression.interpolate(Expression.exponential(1.3),
                        Expression.zoom(),
                        Expression.stop(0.0f, Expression.literal(0.0f)),
                        Expression.stop(18.0f, Expression.literal(1.5f))
                    )
                )
            )
                .withProperties(PropertyFactory.iconRotate(Expression.get("azimuth")))
                .withProperties(PropertyFactory.iconImage("auto_icon_name"))
                .withProperties(PropertyFactory.iconAllowOverlap(true))

            // Placed directly above the first separator, hence below the second separator and the
            // address markers.
            style.addLayerAbove(symbolLayer, layerSeparatorId)
        } else {
            // The cast assumes that whatever holds this id is a GeoJsonSource.
            autoMarkersSource = source as GeoJsonSource
        }
    }

    /**
     * Same addresses source and layer as initWaypointsSource, but it registers no images; it is
     * used for the single arriving marker.
     */
    private fun initAddressesSource(style: Style) {
        val source = style.getSource(addressesSourceId)

        if (source == null) {
            initSeparators(style)

            addressesSource =
                    GeoJsonSource(
                        addressesSourceId,
                        FeatureCollection.fromFeatures(arrayListOf())
                    )
            style.addSource(addressesSource!!)

            // Each feature picks its icon from its icon_name property. Ignoring placement and
            // allowing overlap keeps markers drawn when they collide with other symbols.
            val symbolLayer = SymbolLayer(addressesLayerId, addressesSourceId)
                    .withProperties(
                        PropertyFactory.iconImage(Expression.get("icon_name")),
                        PropertyFactory.iconIgnorePlacement(true),
                        PropertyFactory.iconAllowOverlap(true)
                    )

            // Above the second separator, so address markers draw over car markers.
            style.addLayerAbove(symbolLayer, layerSeparator2Id)
        } else {
            addressesSource = source as GeoJsonSource
        }
    }

    /**
     * Like initAddressesSource, but first registers the from, to and waypoint bitmaps that
     * buildAddressFeatures refers to by name.
     */
    private fun initWaypointsSource(style: Style) {
        val source = style.getSource(addressesSourceId)

        // Registered once per style, whichever call created the source: initAddressesSource
        // registers none. The three names are always added together.
        if (style.getImage("from_icon_name") == null) {
            style.addImage("from_icon_name", iconProvider.getManIcon().getBitmap())
            style.addImage("to_icon_name", iconProvider.getFinishIcon().getBitmap())
            style.addImage("waypoint_icon_name", iconProvider.getWaypointIcon().getBitmap())
        }

        if (source == null) {
            initSeparators(style)

            addressesSource =
                    GeoJsonSource(
                        addressesSourceId,
                        FeatureCollection.fromFeatures(arrayListOf())
                    )
            style.addSource(addressesSource!!)

            val symbolLayer = SymbolLayer(addressesLayerId, addressesSourceId)
                    .withProperties(
                        PropertyFactory.iconImage(Expression.get("icon_name")),
                        PropertyFactory.iconIgnorePlacement(true),
                        PropertyFactory.iconAllowOverlap(true)
                    )

            style.addLayerAbove(symbolLayer, layerSeparator2Id)
        } else {
            addressesSource = source as GeoJsonSource
        }
    }

    /**
     * Route line: the source starts as an empty collection, and the line uses the primary order
     * color, width 4, and round caps and joins.
     */
    private fun initPathSource(style: Style) {
        val source = style.getSource(pathSourceId)

        if (source == null) {
            initSeparators(style)

            pathSource =
                    GeoJsonSource(
                        pathSourceId,
                        FeatureCollection.fromFeatures(arrayListOf())
                    )
            style.addSource(pathSource!!)

            val lineLayer = LineLayer(pathLayerId, pathSourceId)
                    .withProperties(
                        PropertyFactory.lineColor(mapView.resources.getColor(R.color.frm_order_primary_color)),
                        PropertyFactory.lineCap("round"),
                        PropertyFactory.lineJoin("round"),
                        PropertyFactory.lineWidth(4f)
                    )

            // Line layers use addLayerBelow against layerSeparatorId, unlike the symbol layers, which use
            // addLayerAbove.
            style.addLayerBelow(lineLayer, layerSeparatorId)
        } else {
            pathSource = source as GeoJsonSource
        }
    }

    /**
     * The dotted line uses dash 0.01 and gap 2, in line-width units, with round caps, so each
     * near-zero dash shows as a round dot.
     */
    private fun initCompoundAdrSource(style: Style) {
        val source = style.getSource(compoundAdrSourceId)

        if (source == null) {
            initSeparators(style)

            compoundAdrSource =
                    GeoJsonSource(
                        compoundAdrSourceId,
                        FeatureCollection.fromFeatures(arrayListOf())
                    )
            style.addSource(compoundAdrSource!!)

            val lineLayer = LineLayer(compoundAdrLayerId, compoundAdrSourceId)
                    .withProperties(
                        PropertyFactory.lineDasharray(arrayOf(0.01f, 2f)),
                        PropertyFactory.lineColor(mapView.resources.getColor(R.color.blue_grey_300)),
                        PropertyFactory.lineCap("round"),
                        PropertyFactory.lineJoin("round"),
                        PropertyFactory.lineWidth(4f)
                    )

            style.addLayerBelow(lineLayer, layerSeparatorId)
        } else {
            compoundAdrSource = source as GeoJsonSource
        }
    }

    /**
     * Sets up both the trip car marker and the trip line in one pass. Each half creates its source
     * and layer only when missing and otherwise rebinds its field, so repeated calls add nothing.
     */
    private fun initTripSources(style: Style) {
        initSeparators(style)

        val carIcon = style.getImage("auto_icon_name")
        if (carIcon == null) {
            val bmpCarIcon = BitmapFactory.decodeResource(mapView.resources, R.drawable.car)
            style.addImage("auto_icon_name", bmpCarIcon)
        }

        val carSource = style.getSource(tripAutoSourceId)

        if (carSource == null) {
            tripAutoSource =
                    GeoJsonSource(
                        tripAutoSourceId,
                        FeatureCollection.fromFeatures(arrayListOf())
                    )
            style.addSource(tripAutoSource!!)

            val symbolLayer = SymbolLayer(tripAutoLayerId, tripAutoSourceId)
            // Same zoom curve as the car markers, but it ends at 2.0 at zoom 18, so the trip car
            // is a third larger at every zoom, about 0.17 at zoom 9.
            symbolLayer.withProperties(
                PropertyFactory.iconSize(
                    Expression.interpolate(Expression.exponential(1.3),
                        Expression.zoom(),
                        Expression.stop(0.0f, Expression.literal(0.0f)),
                        Expression.stop(18.0f, Expression.literal(2.0f))
                    )
                )
            )
                .withProperties(PropertyFactory.iconRotate(Expression.get("azimuth")))
                .withProperties(PropertyFactory.iconImage("auto_icon_name"))
                .withProperties(PropertyFactory.iconAllowOverlap(true))

            // Also directly above the first separator. Each such insert goes right on top of the
            // anchor, so a layer added later this way sits under one added earlier.
            style.addLayerAbove(symbolLayer, layerSeparatorId)
        } else {
            tripAutoSource = carSource as GeoJsonSource
        }

        // This local pathSource shadows the field of the same name; only tripPathSource is
        // assigned in this half.
        val pathSource = style.getSource(tripPathSourceId)

        if (pathSource == null) {
            tripPathSource =
                    GeoJsonSource(
                        tripPathSourceId,
                        FeatureCollection.fromFeatures(arrayListOf())
                    )
            style.addSource(tripPathSource!!)

            val lineLayer = LineLayer(tripPathLayerId, tripPathSourceId)
                    .withProperties(
                        PropertyFactory.lineColor(mapView.resources.getColor(R.color.frm_order_primary_color)),
                        PropertyFactory.lineCap("round"),
                        PropertyFactory.lineJoin("round"),
                        PropertyFactory.lineWidth(4f)
                    )

            style.addLayerBelow(lineLayer, layerSeparatorId)
        } else {
            tripPathSource = pathSource as GeoJsonSource
        }
    }

    // Empty anchor layers that the other layers are positioned relative to.
    private fun initSeparators(style: Style) {
        // Checked by layer id. The first separator is appended on top of every layer the style
        // already has, and the second goes directly above it.
        if (style.getLayer(layerSeparatorId) == null) {
            style.addSource(GeoJsonSource(sourceSeparatorId))
            style.addLayer(SymbolLayer(layerSeparatorId, sourceSeparatorId))
        }
        if (style.getLayer(layerSeparator2Id) == null) {
            style.addSource(GeoJsonSource(sourceSeparator2Id))
            style.addLayerAbove(SymbolLayer(layerSeparator2Id, sourceSeparator2Id), layerSeparatorId)
        }
    }

    /**
     * Labels points by position: the first gets from_icon_name, the last to_icon_name, and any
     * between get waypoint_icon_name. For [A, B, C] the icons are from, waypoint, to. A single
     * point gets only from, since the first branch wins, and an empty list yields no features.
     */
    private fun buildAddressFeatures(addressPoints: List<Point>): List<Feature> {
        val features = ArrayList<Feature>()

        for (point in addressPoints) {
            val geoPoint = point as Geometry
            val properties: JsonObject

            // The comparison is by reference, so a Point object reused at another position is
            // labelled like the first or last one.
            if (point === addressPoints.first()) {
                properties = JsonObject()
                properties.addProperty("icon_name", "from_icon_name")
                features.add(Feature.fromGeometry(geoPoint, properties))
            } else {
                properties = JsonObject()
                if (point === addressPoints.last()) {
                    properties.addProperty("icon_name", "to_icon_name")
                } else {
                    properties.addProperty("icon_name", "waypoint_icon_name")
                }
                features.add(Feature.fromGeometry(geoPoint, properties))
            }
        }

        return features
    }
}
