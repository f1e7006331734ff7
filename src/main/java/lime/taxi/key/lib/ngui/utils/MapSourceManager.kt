/*
 * Draws route lines, address markers, car markers and an arriving-point icon on a Mapbox map,
 * using GeoJSON sources and the layers that render them. Each public setter waits for the map
 * through getMapAsync, returns quietly when no style is loaded, and calls an init method before
 * writing any data. An init method either creates its source and layer in the style or re-reads
 * the existing source by id, and it stores the source in a field. Two empty separator layers set
 * the drawing order: lines sit below the first separator, car markers just above it, and address
 * icons above the second separator.
 */
package lime.taxi.key.lib.ngui.utils

import android.graphics.BitmapFactory
import com.google.gson.JsonObject
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import android.support.v4.content.ContextCompat
import lime.taxi.key.id52.R
import lime.taxi.key.lib.ngui.utils.maps.MapIconProvider

/**
 * mapView supplies the map, the context for colours and the resources for the car drawable, and
 * iconProvider draws the person, finish, waypoint and minutes bitmaps.
 */
class MapSourceManager(
    private val mapView: MapView,
    private val iconProvider: MapIconProvider
) {

    /**
     * Holds the source with id pathSource, which is drawn as a solid black line. initPathLine sets
     * it, and setPathFeature writes to it.
     */
    private var compoundAdrSource: GeoJsonSource? = null

    /**
     * Holds the source with id compoundAdrWithPathSource, which is drawn as a dotted grey line.
     * initCompoundAdrLine sets it, and setCompoundAdrFeatures writes to it.
     */
    private var compoundAdrSourceLayer: GeoJsonSource? = null

    /**
     * Holds the predlagAutoMarkerSource source, whose car icon keeps a fixed base size.
     * setRouteFeature writes to it.
     */
    private var carMarkerSource: GeoJsonSource? = null

    /**
     * Holds the sourceAutoMarkers source, whose car icon size follows the AutoZoomState last
     * passed in.
     */
    private var autoMarkerSource: GeoJsonSource? = null

    /**
     * setAddressPoints and showArrivingPoint both write to this one source, so each call replaces
     * whatever the other one last showed.
     */
    private var addressSource: GeoJsonSource? = null

    /**
     * These two sources and layers are re-read from the style on every initPrimaryAutoLine or
     * initSecondaryAutoLine call, so they follow the style that is current. The layers are kept so
     * that updateRouteLine can change their opacity without a lookup.
     */
    private var predlagSource1: GeoJsonSource? = null

    private var predlagSource2: GeoJsonSource? = null

    private var predlagLayer1: LineLayer? = null

    private var predlagLayer2: LineLayer? = null

    /**
     * This is the zoom state last applied to the auto marker layer. It is null until the first
     * setAutoZoomFeatures call.
     */
    private var currentZoomState: AutoZoomState? = null

    // Храним ссылку на последний переданный путь, чтобы не спамить JSON
    private var lastPrimaryPath: java.util.ArrayList<Point>? = null
    private var lastSecondaryPath: java.util.ArrayList<Point>? = null

    /**
     * Holds the minutes last drawn into the arriving icon, or -1 once the person icon is shown. It
     * starts at 0.
     */
    private var arrivingIconId: Int = 0

    companion object {
        /**
         * Separator sources carry no features; their symbol layers only serve as anchors for
         * addLayerBelow and addLayerAbove.
         */
        private const val sourceSeparator = "source_separator"
        private const val layerSeparator = "layer_separator"

        private const val pathSource = "path_source"
        private const val pathLayer = "path_layer"

        private const val compoundAdrWithPathSource = "compound_adr_with_path_source"
        private const val compoundAdrWithPathLayer = "compound_adr_with_path_layer"

        private const val sourceSeparator2 = "source_separator_2"
        private const val layerSeparator2 = "layer_separator_2"

        private const val addressesSource = "addresses_source"
        private const val addressesLayer = "addresses_layer"

        private const val sourceAutoMarkers = "source_auto_markers"
        private const val layerAutoMarkers = "layer_auto_markers"

        private const val predlagAutoMarkerSource = "predlag_auto_marker_source"
        private const val predlagAutoMarkerLayer = "predlag_auto_marker_layer"

        private const val predlagAutoSource1 = "predlag_auto_source_1"

        private const val predlagAutoSource2 = "predlag_auto_source_2"

        private const val predlagAutoLayer1 = "predlag_auto_layer_1"

        private const val predlagAutoLayer2 = "predlag_auto_layer_2"

        /**
         * Exposes the ids of the two route line sources to other code.
         */
        val protectedSourceIds = listOf(
            predlagAutoSource1,
            predlagAutoSource2
        )
    }


    /**
     * Draws fullPath into one of the two route lines and sets that line's opacity. If no style is
     * loaded, the call is dropped and the cached path stays as it was.
     */
    fun updateRouteLine(sourceName: String, fullPath: java.util.ArrayList<Point>, alpha: Float) {
        mapView.getMapAsync { mapboxMap ->
            val style = mapboxMap.getStyle() ?: return@getMapAsync

            // Both lines are set up whatever sourceName is, so both sources and layers exist
            // afterwards.
            initPrimaryAutoLine(style)
            initSecondaryAutoLine(style)

            // Any name other than predlagAutoSource1, including null-resolved or unknown names,
            // goes to the second line.
            if (sourceName == predlagAutoSource1) {
                // Линия пересобирается только когда передан другой путь
                if (fullPath != this.lastPrimaryPath) {
                    val feature = Feature.fromGeometry(LineString.fromLngLats(fullPath))
                    predlagSource1?.setGeoJson(feature)
                    this.lastPrimaryPath = fullPath
                }

                // Opacity is set on every call, even when the geometry is unchanged, so a fade can
                // be driven by calling again with the same path.
                predlagLayer1?.setProperties(PropertyFactory.lineOpacity(alpha))
            } else {
                if (fullPath != this.lastSecondaryPath) {
                    val feature = Feature.fromGeometry(LineString.fromLngLats(fullPath))
                    predlagSource2?.setGeoJson(feature)
                    this.lastSecondaryPath = fullPath
                }

                predlagLayer2?.setProperties(PropertyFactory.lineOpacity(alpha))
            }
        }
    }


    /**
     * Shows the given points as address icons; the first gets the from icon, the last the to icon,
     * and the rest the waypoint icon.
     */
    fun setAddressPoints(addressPointList: List<Point>) {
        // The features are built before the async call, so the list is read when the method is
        // called.
        val features = buildPointFeatures(addressPointList)
        mapView.getMapAsync { mapboxMap ->
            val style = mapboxMap.getStyle()
            if (style != null) {
                // This init also puts the from, to and waypoint images into the style, which the
                // icon_name values refer to.
                initAddressMarkerLayer(style)
                addressSource?.setGeoJson(FeatureCollection.fromFeatures(features))
            }

        }
    }

    /**
     * Writes a ready feature into a route line without touching the cached paths or the opacity.
     * Names other than predlagAutoSource1 go to the second line.
     */
    fun setFeatureForSource(feature: Feature, sourceName: String) {
        mapView.getMapAsync { mapboxMap ->
            val style = mapboxMap.getStyle()
            if (style != null) {
                initPrimaryAutoLine(style)
                initSecondaryAutoLine(style)
                if (sourceName == predlagAutoSource1) {
                    predlagSource1?.setGeoJson(feature)
                } else {
                    predlagSource2?.setGeoJson(feature)
                }
            }

        }
    }

    /**
     * Replaces the dotted line's content with all the given features in one collection.
     */
    fun setCompoundAdrFeatures(features: List<Feature>) {
        mapView.getMapAsync { mapboxMap ->
            val style = mapboxMap.getStyle()
            if (style != null) {
                initCompoundAdrLine(style)
                val fc = FeatureCollection.fromFeatures(features)
                compoundAdrSourceLayer?.setGeoJson(fc)
            }

        }
    }

    /**
     * Shows the car features with their icon sized by autoZoomState. Each feature's azimuth
     * property turns its icon.
     */
    fun setAutoZoomFeatures(features: List<Feature>, autoZoomState: AutoZoomState) {
        mapView.getMapAsync { mapboxMap ->
            val style = mapboxMap.getStyle()
            if (style != null) {
                initAutoZoomMarkerLayer(style, autoZoomState)
                val fc = FeatureCollection.fromFeatures(features)
                autoMarkerSource?.setGeoJson(fc)
            }

        }
    }

    /**
     * Replaces the single car marker that is drawn with the fixed base size.
     */
    fun setRouteFeature(feature: Feature) {
        mapView.getMapAsync { mapboxMap ->
            val style = mapboxMap.getStyle()
            if (style != null) {
                initCarMarkerSource(style)
                carMarkerSource?.setGeoJson(feature)
            }

        }
    }

    /**
     * Replaces the content of the solid line that uses the pathSource id.
     */
    fun setPathFeature(feature: Feature) {
        mapView.getMapAsync { mapboxMap ->
            val style = mapboxMap.getStyle()
            if (style != null) {
                initPathLine(style)
                compoundAdrSource?.setGeoJson(feature)
            }

        }
    }

    /**
     * Replaces all address icons with one point drawn with the arriving_icon_name image.
     */
    fun showArrivingPoint(point: Point) {
        val properties = JsonObject().apply {
            addProperty("icon_name", "arriving_icon_name")
        }
        val feature = Feature.fromGeometry(point, properties)
        mapView.getMapAsync { mapboxMap ->
            val style = mapboxMap.getStyle()
            if (style != null) {
                // This init adds no images, so the point needs setArrivingIcon to have put
                // arriving_icon_name into the style.
                initAddressSource(style)
                addressSource?.setGeoJson(feature)
            }

        }
    }

    /**
     * Non-null minutes redraw the image only when they differ from arrivingIconId or the style has
     * no image yet. Null switches to the man icon once; while -1 is stored, further null calls do
     * nothing.
     */
    fun setArrivingIcon(timeMins: Int?) {
        mapView.getMapAsync { mapboxMap ->
            val style = mapboxMap.getStyle() ?: return@getMapAsync

            when {
                timeMins != null -> {
                    // For example, because the stored value starts at 0, a first call with 0 still
                    // draws, since the style has no image yet. Calling with 7 twice draws only
                    // once.
                    if (this.arrivingIconId != timeMins || style.getImage("arriving_icon_name") == null) {
                        this.arrivingIconId = timeMins
                        style.removeImage("arriving_icon_name")
                        val icon = iconProvider.createTimeBitmap(timeMins)
                        style.addImage("arriving_icon_name", icon)
                    }
                }

                this.arrivingIconId != -1 -> {
                    style.removeImage("arriving_icon_name")
                    val icon = iconProvider.getManIcon().bitmap
                    style.addImage("arriving_icon_name", icon)
                    this.arrivingIconId = -1
                }
            }
        }
    }

    /**
     * Every source gets an empty LineString feature. The as? cast skips ids with no GeoJsonSource,
     * so clear() creates nothing. Layers and images are left as they are; the cached route paths
     * are reset.
     */
    fun clear() {
        mapView.getMapAsync { mapboxMap ->
            val style = mapboxMap.getStyle()
            if (style != null) {
                // One empty LineString is written to every source, the point sources included,
                // which leaves them with nothing to draw.
                val emptyFeature = Feature.fromGeometry(LineString.fromLngLats(ArrayList<Point>()))

                (style.getSource(pathSource) as? GeoJsonSource)?.setGeoJson(emptyFeature)

                (style.getSource(compoundAdrWithPathSource) as? GeoJsonSource)?.setGeoJson(emptyFeature)

                (style.getSource(addressesSource) as? GeoJsonSource)?.setGeoJson(emptyFeature)

                (style.getSource(sourceAutoMarkers) as? GeoJsonSource)?.setGeoJson(emptyFeature)

                (style.getSource(predlagAutoSource1) as? GeoJsonSource)?.setGeoJson(emptyFeature)

                (style.getSource(predlagAutoSource2) as? GeoJsonSource)?.setGeoJson(emptyFeature)

                (style.getSource(predlagAutoMarkerSource) as? GeoJsonSource)?.setGeoJson(emptyFeature)

                // Resetting the caches makes the next updateRouteLine rebuild a line even when it
                // gets the list it had before clearing.
                this.lastPrimaryPath = null
                this.lastSecondaryPath = null
            }
        }
    }

    /**
     * Returns the route source to use next. Null and predlagAutoSource2 both give
     * predlagAutoSource1, and every other id, predlagAutoSource1 included, gives
     * predlagAutoSource2.
     */
    fun resolveSourceName(id: String?): String {
        if (id == null) return predlagAutoSource1
        return if (id == predlagAutoSource2) predlagAutoSource1 else predlagAutoSource2
    }

    /**
     * Tags each point with an icon_name property that the address symbol layer reads through
     * Expression.get.
     */
    private fun buildPointFeatures(addressPoints: List<Point>): List<Feature> {
        val features = ArrayList<Feature>()

        addressPoints.forEach { point ->
            if (point === addressPoints.first()) {
                val properties = JsonObject().apply {
                    addProperty("icon_name", "from_icon_name")
                }
                features.add(Feature.fromGeometry(point, properties))
            } else {
                val properties = JsonObject()
                if (point === addressPoints.last()) {
                    properties.addProperty("icon_name", "to_icon_name")
                } else {
                    properties.addProperty("icon_name", "waypoint_icon_name")
                }
                features.add(Feature.fromGeometry(point, properties))
            }
        }

        return features
    }


    /**
     * Every init method follows the same pattern: create the source and layer when the id is
     * missing, otherwise attach the field to the source already in the style.
     */
    private fun initCompoundAdrLine(style: Style) {
        val sourceCompoundLine = style.getSource(compoundAdrWithPathSource)

        if (sourceCompoundLine == null) {

            // The separators must exist before this, because addLayerBelow anchors the new layer
            // on layerSeparator.
            initBaseSources(style)

            compoundAdrSourceLayer = GeoJsonSource(compoundAdrWithPathSource, FeatureCollection.fromFeatures(ArrayList()))
            style.addSource(compoundAdrSourceLayer!!)

            val layer = LineLayer(compoundAdrWithPathLayer, compoundAdrWithPathSource)
            // A dash of almost zero length with round caps draws a row of dots. The gap is two
            // line widths, so the dots are about 8 px apart at width 4.
            layer.withProperties(
                PropertyFactory.lineDasharray(arrayOf(0.01f, 2f)),
                PropertyFactory.lineColor(
                    ContextCompat.getColor(
                        mapView.context,
                        R.color.blue_grey_300
                    )
                ),
                PropertyFactory.lineCap("round"),
                PropertyFactory.lineJoin("round"),
                PropertyFactory.lineWidth(4f)
            )

            // Placed below the separator, this line draws under both the car markers and the
            // address icons.
            style.addLayerBelow(layer, layerSeparator)

        } else {
            compoundAdrSourceLayer = sourceCompoundLine as GeoJsonSource
        }
    }

    /**
     * Sets up the solid black line for pathSource and stores its source in compoundAdrSource.
     */
    private fun initPathLine(style: Style) {
        val sourcePathLine = style.getSource(pathSource)

        if (sourcePathLine == null) {

            initBaseSources(style)

            compoundAdrSource = GeoJsonSource(pathSource, FeatureCollection.fromFeatures(ArrayList()))
            style.addSource(compoundAdrSource!!)

            val layer = LineLayer(pathLayer, pathSource)
            layer.withProperties(
                PropertyFactory.lineColor(
                    ContextCompat.getColor(
                        mapView.context,
                        R.color.app_black
                    )
                ),
                PropertyFactory.lineCap("round"),
                PropertyFactory.lineJoin("round"),
                PropertyFactory.lineWidth(4f)
            )

            style.addLayerBelow(layer, layerSeparator)

        } else {
            compoundAdrSource = sourcePathLine as GeoJsonSource
        }
    }

    /**
     * Sets up the car marker layer or, when it exists, resizes it when autoZoomState has changed
     * since the last call.
     */
    private fun initAutoZoomMarkerLayer(style: Style, autoZoomState: AutoZoomState) {
        val scaleFactor: Float
        // AutoZoomDefault gives the smaller base size, 0.35, and every other state gives 0.7.
        if (autoZoomState == AutoZoomDefault) {
            scaleFactor = 0.35f
        } else {
            scaleFactor = 0.7f
        }
        val markerSource = style.getSource(sourceAutoMarkers)
        if (markerSource == null) {
            initBaseSources(style)
            // The car image is shared with initCarMarkerSource, so whichever of them runs first
            // adds it, and the other finds it already there.
            if (style.getImage("auto_icon_name") == null) {
                style.addImage(
                    "auto_icon_name", BitmapFactory.decodeResource(
                        mapView.resources, R.drawable.car
                    )
                )
            }
            val geoJsonSource = GeoJsonSource(sourceAutoMarkers, FeatureCollection.fromFeatures(ArrayList()))
            autoMarkerSource = geoJsonSource
            style.addSource(geoJsonSource)
            val symbolLayer = SymbolLayer(layerAutoMarkers, sourceAutoMarkers)
            // The size stays at the base below zoom 8 and curves up to 1.5 at zoom 18. At zoom 13
            // with base 0.35, the factor is (1.3^5−1)/(1.3^10−1) ≈ 0.21, giving about 0.35 + 0.21
            // × 1.15 ≈ 0.59.
            symbolLayer.withProperties(
                PropertyFactory.iconSize(
                    com.mapbox.mapboxsdk.style.expressions.Expression.interpolate(
                        com.mapbox.mapboxsdk.style.expressions.Expression.exponential(1.3), com.mapbox.mapboxsdk.style.expressions.Expression.zoom(),
                        com.mapbox.mapboxsdk.style.expressions.Expression.stop(
                            0f,
                            com.mapbox.mapboxsdk.style.expressions.Expression.literal(scaleFactor)
                        ),
                        com.mapbox.mapboxsdk.style.expressions.Expression.stop(
                            8f,
                            com.mapbox.mapboxsdk.style.expressions.Expression.literal(scaleFactor)
                        ),
                        com.mapbox.mapboxsdk.style.expressions.Expression.stop(
                            18f,
                            com.mapbox.mapboxsdk.style.expressions.Expression.literal(1.5f)
                        )
                    )
                )
            )
            symbolLayer.withProperties(PropertyFactory.iconRotate(com.mapbox.mapboxsdk.style.expressions.Expression.get("azimuth")))
            symbolLayer.withProperties(PropertyFactory.iconImage("auto_icon_name"))
            symbolLayer.withProperties(PropertyFactory.iconAllowOverlap(true))
            // Placed just above layerSeparator, so the cars draw over the lines but under the
            // layers above layerSeparator2.
            style.addLayerAbove(symbolLayer, layerSeparator)
        } else {
            // The expression is only rebuilt when the state differs, so repeated calls with the
            // same state leave the layer alone.
            if (currentZoomState != autoZoomState) {
                // Режим сменился — обновляем размер иконки
                val layer = style.getLayer(layerAutoMarkers)
                layer?.setProperties(
                    PropertyFactory.iconSize(
                        com.mapbox.mapboxsdk.style.expressions.Expression.interpolate(
                            com.mapbox.mapboxsdk.style.expressions.Expression.exponential(1.3), com.mapbox.mapboxsdk.style.expressions.Expression.zoom(),
                            com.mapbox.mapboxsdk.style.expressions.Expression.stop(
                                0f,
                                com.mapbox.mapboxsdk.style.expressions.Expression.literal(scaleFactor)
                            ),
                            com.mapbox.mapboxsdk.style.expressions.Expression.stop(
                                8f,
                                com.mapbox.mapboxsdk.style.expressions.Expression.literal(scaleFactor)
                            ),
                            com.mapbox.mapboxsdk.style.expressions.Expression.stop(
                                18f,
                                com.mapbox.mapboxsdk.style.expressions.Expression.literal(1.5f)
                            )
                        )
                    )
                )
            }
            this.autoMarkerSource = markerSource as GeoJsonSource
        }
        // This is recorded on both paths, so the first call that only attaches to an existing
        // source still counts as applying this state.
        this.currentZoomState = autoZoomState
    }

    /**
     * Sets up the address symbol layer and makes sure the from, to and waypoint images exist.
     */
    private fun initAddressMarkerLayer(style: Style) {
        val addressSource = style.getSource(addressesSource)

        if (addressSource == null) {

            initBaseSources(style)

            this.addressSource = GeoJsonSource(addressesSource, FeatureCollection.fromFeatures(ArrayList()))
            style.addSource(this.addressSource!!)

            addRouteIcons(style)

            val layer = SymbolLayer(addressesLayer, addressesSource)
            layer.withProperties(
                PropertyFactory.iconImage(com.mapbox.mapboxsdk.style.expressions.Expression.get("icon_name")),
                PropertyFactory.iconIgnorePlacement(true),
                PropertyFactory.iconAllowOverlap(true)
            )
            // Placed above layerSeparator2, so address icons draw over every line and car marker
            // set up by this class.
            style.addLayerAbove(layer, layerSeparator2)

        } else {
            // The source may have been created by initAddressSource, which adds no images, so the
            // images are checked here as well.
            addRouteIcons(style)
            this.addressSource = addressSource as GeoJsonSource
        }
    }

    /**
     * Like initAddressMarkerLayer, but it adds no route images. showArrivingPoint uses it because
     * its icon comes from setArrivingIcon.
     */
    private fun initAddressSource(style: Style) {
        val addressSource = style.getSource(addressesSource)

        if (addressSource == null) {

            initBaseSources(style)

            this.addressSource = GeoJsonSource(addressesSource, FeatureCollection.fromFeatures(ArrayList()))
            style.addSource(this.addressSource!!)

            val layer = SymbolLayer(addressesLayer, addressesSource)
            layer.withProperties(
                PropertyFactory.iconImage(com.mapbox.mapboxsdk.style.expressions.Expression.get("icon_name")),
                PropertyFactory.iconIgnorePlacement(true),
                PropertyFactory.iconAllowOverlap(true)
            )
            style.addLayerAbove(layer, layerSeparator2)

        } else {
            this.addressSource = addressSource as GeoJsonSource
        }
    }

    /**
     * Sets up the car marker used by setRouteFeature. Its base size is fixed at 0.35 whatever
     * AutoZoomState the other car layer uses.
     */
    private fun initCarMarkerSource(style: Style) {
        val autoMarkerSource = style.getSource(predlagAutoMarkerSource)

        if (autoMarkerSource == null) {

            initBaseSources(style)

            if (style.getImage("auto_icon_name") == null) {
                style.addImage("auto_icon_name", BitmapFactory.decodeResource(mapView.resources, R.drawable.car))
            }

            val source = GeoJsonSource(predlagAutoMarkerSource, FeatureCollection.fromFeatures(ArrayList()))
            this.carMarkerSource = source
            style.addSource(source)

            val layer = SymbolLayer(predlagAutoMarkerLayer, predlagAutoMarkerSource)
            layer.withProperties(
                PropertyFactory.iconSize(
                    com.mapbox.mapboxsdk.style.expressions.Expression.interpolate(
                        com.mapbox.mapboxsdk.style.expressions.Expression.exponential(1.3), com.mapbox.mapboxsdk.style.expressions.Expression.zoom(),
                        com.mapbox.mapboxsdk.style.expressions.Expression.stop(0f, com.mapbox.mapboxsdk.style.expressions.Expression.literal(0.35f)),
                        com.mapbox.mapboxsdk.style.expressions.Expression.stop(8f, com.mapbox.mapboxsdk.style.expressions.Expression.literal(0.35f)),
                        com.mapbox.mapboxsdk.style.expressions.Expression.stop(18f, com.mapbox.mapboxsdk.style.expressions.Expression.literal(1.5f))
                    )
                )
            )
            layer.withProperties(PropertyFactory.iconRotate(com.mapbox.mapboxsdk.style.expressions.Expression.get("azimuth")))
            layer.withProperties(PropertyFactory.iconImage("auto_icon_name"))
            layer.withProperties(PropertyFactory.iconAllowOverlap(true))

            style.addLayerAbove(layer, layerSeparator)

        } else {
            this.carMarkerSource = autoMarkerSource as GeoJsonSource
        }
    }

    /**
     * Sets up the second route line. It looks the same as the first line, so the two differ on
     * screen only in the opacity set by updateRouteLine.
     */
    private fun initSecondaryAutoLine(style: Style) {
        val secondaryLineSource = style.getSource(predlagAutoSource2)

        if (secondaryLineSource == null) {

            initBaseSources(style)

            val source = GeoJsonSource(predlagAutoSource2, FeatureCollection.fromFeatures(ArrayList()))
            predlagSource2 = source
            style.addSource(source)

            val layer = LineLayer(predlagAutoLayer2, predlagAutoSource2)
            layer.withProperties(
                PropertyFactory.lineColor(
                    ContextCompat.getColor(
                        mapView.context,
                        R.color.app_black
                    )
                ),
                PropertyFactory.lineCap("round"),
                PropertyFactory.lineJoin("round"),
                PropertyFactory.lineWidth(4f)
            )
            // Each new line goes directly under the separator. Because updateRouteLine creates the
            // primary line first, this second line ends up drawn above it.
            style.addLayerBelow(layer, layerSeparator)
            predlagLayer2 = layer
        } else {
            predlagSource2 = secondaryLineSource as GeoJsonSource
            predlagLayer2 = style.getLayer(predlagAutoLayer2) as LineLayer
        }
    }

    /**
     * Sets up the first route line, or re-reads its source and layer from the style when they
     * already exist.
     */
    private fun initPrimaryAutoLine(style: Style) {
        val primaryLineSource = style.getSource(predlagAutoSource1)

        if (primaryLineSource == null) {

            initBaseSources(style)

            val source = GeoJsonSource(predlagAutoSource1, FeatureCollection.fromFeatures(ArrayList()))
            predlagSource1 = source
            style.addSource(source)

            val layer = LineLayer(predlagAutoLayer1, predlagAutoSource1)
            layer.withProperties(
                PropertyFactory.lineColor(
                    ContextCompat.getColor(
                        mapView.context,
                        R.color.app_black
                    )
                ),
                PropertyFactory.lineCap("round"),
                PropertyFactory.lineJoin("round"),
                PropertyFactory.lineWidth(4f)
            )
            style.addLayerBelow(layer, layerSeparator)
            predlagLayer1 = layer
        } else {
            predlagSource1 = primaryLineSource as GeoJsonSource
            predlagLayer1 = style.getLayer(predlagAutoLayer1) as LineLayer
        }
    }

    /**
     * Adds the two separator layers once per style, with layerSeparator at the top of the current
     * stack and layerSeparator2 directly above it.
     */
    private fun initBaseSources(style: Style) {
        if (style.getLayer(layerSeparator) == null) {
            // The source has no data and the symbol layer has no image, so the separator draws
            // nothing and only marks a position.
            style.addSource(GeoJsonSource(sourceSeparator))
            style.addLayer(SymbolLayer(layerSeparator, sourceSeparator))
        }
        if (style.getLayer(layerSeparator2) == null) {
            style.addSource(GeoJsonSource(sourceSeparator2))
            // The second separator is anchored to the first, so every later insertion relative to
            // either keeps the same order.
            style.addLayerAbove(SymbolLayer(layerSeparator2, sourceSeparator2), layerSeparator)
        }
    }

    /**
     * Adds each route image only when its name is missing, so calling this again changes nothing.
     */
    private fun addRouteIcons(style: Style) {
        if (style.getImage("from_icon_name") == null) {
            style.addImage("from_icon_name", iconProvider.getManIcon().bitmap)
        }
        if (style.getImage("to_icon_name") == null) {
            style.addImage("to_icon_name", iconProvider.getFinishIcon().bitmap)
        }
        if (style.getImage("waypoint_icon_name") == null) {
            style.addImage("waypoint_icon_name", iconProvider.getWaypointIcon().bitmap)
        }
    }
}
