package lime.taxi.key.lib.ngui.utils

import android.graphics.BitmapFactory
import com.google.gson.JsonObject
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.b0
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.layers.c
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import e.g.e.a
import lime.taxi.key.id52.R
import lime.taxi.key.lib.ngui.utils.maps.MapIconProvider

class MapSourceManager(
    private val mapView: MapView,
    private val iconProvider: MapIconProvider
) {

    /**
     * Bound to "path_source" by initPathLine and written by setPathFeature. It is not the compound
     * source, whatever the name says.
     */
    private var compoundAdrSource: GeoJsonSource? = null

    /**
     * Bound to "compound_adr_with_path_source" by initCompoundAdrLine and filled by
     * setCompoundAdrFeatures.
     */
    private var compoundAdrSourceLayer: GeoJsonSource? = null

    /**
     * Bound to predlagAutoMarkerSource by initCarMarkerSource and written by setRouteFeature.
     */
    private var carMarkerSource: GeoJsonSource? = null

    private var autoMarkerSource: GeoJsonSource? = null

    private var addressSource: GeoJsonSource? = null

    private var predlagSource1: GeoJsonSource? = null

    private var predlagSource2: GeoJsonSource? = null

    private var predlagLayer1: LineLayer? = null

    private var predlagLayer2: LineLayer? = null

    /**
     * Last state passed to setAutoZoomFeatures. The marker size expression is rebuilt only when a
     * new state differs from this one. It is null before the first call, so that call always
     * rebuilds an existing layer.
     */
    private var currentZoomState: AutoZoomState? = null

    // Храним ссылку на последний переданный путь, чтобы не спамить JSON
    private var lastPrimaryPath: java.util.ArrayList<Point>? = null
    /**
     * Same role for the secondary line. The check uses ArrayList equality, so a new list with the
     * same points in the same order also skips the rebuild.
     */
    private var lastSecondaryPath: java.util.ArrayList<Point>? = null

    /**
     * Starts at 0. -1 means the man icon is registered; any other value is the minutes last drawn.
     */
    private var arrivingIconId: Int = 0

    companion object {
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
         * The two route line sources that resolveSourceName alternates between.
         */
        val protectedSourceIds = listOf(
            predlagAutoSource1,
            predlagAutoSource2
        )
    }


    /**
     * Any sourceName other than predlagAutoSource1 goes to the secondary line. Both lines are
     * created first, so both layers exist whichever one is written.
     */
    fun updateRouteLine(sourceName: String, fullPath: java.util.ArrayList<Point>, alpha: Float) {
        mapView.import_ { mapboxMap ->
            val style = mapboxMap.static_() ?: return@import_

            initPrimaryAutoLine(style)
            initSecondaryAutoLine(style)

            if (sourceName == predlagAutoSource1) {
                // Линия пересобирается только когда передан другой путь
                if (fullPath != this.lastPrimaryPath) {
                    val feature = Feature.fromGeometry(LineString.fromLngLats(fullPath))
                    predlagSource1?.do_(feature)
                    this.lastPrimaryPath = fullPath
                }

                // Alpha is applied on every call, even when the geometry is kept.
                predlagLayer1?.case_(c.catch_(alpha))
            } else {
                if (fullPath != this.lastSecondaryPath) {
                    val feature = Feature.fromGeometry(LineString.fromLngLats(fullPath))
                    predlagSource2?.do_(feature)
                    this.lastSecondaryPath = fullPath
                }

                predlagLayer2?.case_(c.catch_(alpha))
            }
        }
    }


    fun setAddressPoints(addressPointList: List<Point>) {
        // Icon roles are assigned outside the map callback. For an empty list the source gets an
        // empty collection.
        val features = buildPointFeatures(addressPointList)
        mapView.import_ { mapboxMap ->
            val style = mapboxMap.static_()
            if (style != null) {
                initAddressMarkerLayer(style)
                addressSource?.if__2(FeatureCollection.fromFeatures(features))
            }

        }
    }

    fun setFeatureForSource(feature: Feature, sourceName: String) {
        mapView.import_ { mapboxMap ->
            val style = mapboxMap.static_()
            if (style != null) {
                initPrimaryAutoLine(style)
                initSecondaryAutoLine(style)
                if (sourceName == predlagAutoSource1) {
                    predlagSource1?.do_(feature)
                } else {
                    predlagSource2?.do_(feature)
                }
            }

        }
    }

    fun setCompoundAdrFeatures(features: List<Feature>) {
        mapView.import_ { mapboxMap ->
            val style = mapboxMap.static_()
            if (style != null) {
                initCompoundAdrLine(style)
                val fc = FeatureCollection.fromFeatures(features)
                compoundAdrSourceLayer?.if__2(fc)
            }

        }
    }

    fun setAutoZoomFeatures(features: List<Feature>, autoZoomState: AutoZoomState) {
        mapView.import_ { mapboxMap ->
            val style = mapboxMap.static_()
            if (style != null) {
                initAutoZoomMarkerLayer(style, autoZoomState)
                val fc = FeatureCollection.fromFeatures(features)
                autoMarkerSource?.if__2(fc)
            }

        }
    }

    fun setRouteFeature(feature: Feature) {
        mapView.import_ { mapboxMap ->
            val style = mapboxMap.static_()
            if (style != null) {
                initCarMarkerSource(style)
                carMarkerSource?.do_(feature)
            }

        }
    }

    fun setPathFeature(feature: Feature) {
        mapView.import_ { mapboxMap ->
            val style = mapboxMap.static_()
            if (style != null) {
                initPathLine(style)
                compoundAdrSource?.do_(feature)
            }

        }
    }

    /**
     * The "icon_name" value matches the image name that setArrivingIcon registers.
     * initAddressSource does not register the route icons.
     */
    fun showArrivingPoint(point: Point) {
        val properties = JsonObject().apply {
            addProperty("icon_name", "arriving_icon_name")
        }
        val feature = Feature.fromGeometry(point, properties)
        mapView.import_ { mapboxMap ->
            val style = mapboxMap.static_()
            if (style != null) {
                initAddressSource(style)
                addressSource?.do_(feature)
            }

        }
    }

    /**
     * Non-null minutes redraw the image only when they differ from arrivingIconId. Null switches
     * to the man icon once; while -1 is stored, further null calls do nothing.
     */
    fun setArrivingIcon(timeMins: Int?) {
        mapView.import_ { mapboxMap ->
            val style = mapboxMap.static_() ?: return@import_

            when {
                timeMins != null -> {
                    if (this.arrivingIconId != timeMins) {
                        this.arrivingIconId = timeMins
                        style.throw_("arriving_icon_name")
                        val icon = iconProvider.createTimeBitmap(timeMins)
                        style.do_("arriving_icon_name", icon)
                    }
                }

                this.arrivingIconId != -1 -> {
                    style.throw_("arriving_icon_name")
                    val icon = iconProvider.getManIcon().toBitmap()
                    style.do_("arriving_icon_name", icon)
                    this.arrivingIconId = -1
                }
            }
        }
    }

    /**
     * Every source gets an empty LineString feature. The as? cast skips ids with no GeoJsonSource,
     * so clear() creates nothing. Layers, images and the cached fields are left as they are.
     */
    fun clear() {
        mapView.import_ { mapboxMap ->
            val style = mapboxMap.static_()
            if (style != null) {
                val emptyFeature = Feature.fromGeometry(LineString.fromLngLats(ArrayList<Point>()))

                (style.catch_(pathSource) as? GeoJsonSource)?.do_(emptyFeature)

                (style.catch_(compoundAdrWithPathSource) as? GeoJsonSource)?.do_(emptyFeature)

                (style.catch_(addressesSource) as? GeoJsonSource)?.do_(emptyFeature)

                (style.catch_(sourceAutoMarkers) as? GeoJsonSource)?.do_(emptyFeature)

                (style.catch_(predlagAutoSource1) as? GeoJsonSource)?.do_(emptyFeature)

                (style.catch_(predlagAutoSource2) as? GeoJsonSource)?.do_(emptyFeature)

                (style.catch_(predlagAutoMarkerSource) as? GeoJsonSource)?.do_(emptyFeature)
            }
        }
    }

    /**
     * Picks the line to draw next. null gives predlagAutoSource1, predlagAutoSource2 gives
     * predlagAutoSource1, and anything else (predlagAutoSource1 included) gives
     * predlagAutoSource2.
     */
    fun resolveSourceName(id: String?): String {
        if (id == null) return predlagAutoSource1
        return if (id == predlagAutoSource2) predlagAutoSource1 else predlagAutoSource2
    }

    /**
     * Example: [A, B, C] gives A from_icon_name, B waypoint_icon_name, C to_icon_name. [A] gives
     * only from_icon_name, because the first-point branch is checked first.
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
     * Idempotent. Source and layer are created only when no source with this id exists; otherwise
     * the field is rebound to the existing one.
     */
    private fun initCompoundAdrLine(style: b0) {
        val sourceCompoundLine = style.catch_(compoundAdrWithPathSource)

        if (sourceCompoundLine == null) {

            // The separator layers must exist before a layer is placed against layerSeparator.
            initBaseSources(style)

            compoundAdrSourceLayer = GeoJsonSource(compoundAdrWithPathSource, FeatureCollection.fromFeatures(ArrayList()))
            style.else_(compoundAdrSourceLayer!!)

            val layer = LineLayer(compoundAdrWithPathLayer, compoundAdrWithPathSource)
            layer.else_(
                c.this_(arrayOf(0.01f, 2f)),
                c.goto_(
                    a.new_(
                        mapView.context,
                        R.color.blue_grey_300
                    )
                ),
                c.else_("round"),
                c.break_("round"),
                c.class_(4f)
            )

            style.case_(layer, layerSeparator)

        } else {
            // This cast throws if the id is taken by a source that is not a GeoJsonSource.
            compoundAdrSourceLayer = sourceCompoundLine as GeoJsonSource
        }
    }

    private fun initPathLine(style: b0) {
        val sourcePathLine = style.catch_(pathSource)

        if (sourcePathLine == null) {

            initBaseSources(style)

            compoundAdrSource = GeoJsonSource(pathSource, FeatureCollection.fromFeatures(ArrayList()))
            style.else_(compoundAdrSource!!)

            val layer = LineLayer(pathLayer, pathSource)
            layer.else_(
                c.goto_(
                    a.new_(
                        mapView.context,
                        R.color.app_black
                    )
                ),
                c.else_("round"),
                c.break_("round"),
                c.class_(4f)
            )

            style.case_(layer, layerSeparator)

        } else {
            compoundAdrSource = sourcePathLine as GeoJsonSource
        }
    }

    /**
     * AutoZoomDefault gives scale 0.35; any other state gives 0.7. The 1.5 value in the expression
     * does not depend on the state.
     */
    private fun initAutoZoomMarkerLayer(style: b0, autoZoomState: AutoZoomState) {
        val scaleFactor: Float
        if (autoZoomState == AutoZoomDefault) {
            scaleFactor = 0.35f
        } else {
            scaleFactor = 0.7f
        }
        val markerSource = style.catch_(sourceAutoMarkers)
        if (markerSource == null) {
            initBaseSources(style)
            // The image is shared with initCarMarkerSource, so whichever runs first registers it.
            if (style.this_("auto_icon_name") == null) {
                style.do_(
                    "auto_icon_name", BitmapFactory.decodeResource(
                        mapView.resources, R.drawable.car
                    )
                )
            }
            val geoJsonSource = GeoJsonSource(sourceAutoMarkers, FeatureCollection.fromFeatures(ArrayList()))
            autoMarkerSource = geoJsonSource
            style.else_(geoJsonSource)
            val symbolLayer = SymbolLayer(layerAutoMarkers, sourceAutoMarkers)
            symbolLayer.else_(
                c.case_(
                    com.mapbox.mapboxsdk.s.a.a.case_(
                        com.mapbox.mapboxsdk.s.a.a.for_(1.3), com.mapbox.mapboxsdk.s.a.a.throw_(),
                        com.mapbox.mapboxsdk.s.a.a.const_(
                            0f,
                            com.mapbox.mapboxsdk.s.a.a.this_(scaleFactor)
                        ),
                        com.mapbox.mapboxsdk.s.a.a.const_(
                            8f,
                            com.mapbox.mapboxsdk.s.a.a.this_(scaleFactor)
                        ),
                        com.mapbox.mapboxsdk.s.a.a.const_(
                            18f,
                            com.mapbox.mapboxsdk.s.a.a.this_(1.5f)
                        )
                    )
                )
            )
            symbolLayer.else_(c.try_(com.mapbox.mapboxsdk.s.a.a.try_("azimuth")))
            symbolLayer.else_(c.new_("auto_icon_name"))
            symbolLayer.else_(c.do_(true))
            style.new_(symbolLayer, layerSeparator)
        } else {
            // The same expression as at creation, with the new scaleFactor.
            if (currentZoomState != autoZoomState) {
                // Режим сменился — обновляем размер иконки
                val layer = style.break_(layerAutoMarkers)
                layer?.case_(
                    c.case_(
                        com.mapbox.mapboxsdk.s.a.a.case_(
                            com.mapbox.mapboxsdk.s.a.a.for_(1.3), com.mapbox.mapboxsdk.s.a.a.throw_(),
                            com.mapbox.mapboxsdk.s.a.a.const_(
                                0f,
                                com.mapbox.mapboxsdk.s.a.a.this_(scaleFactor)
                            ),
                            com.mapbox.mapboxsdk.s.a.a.const_(
                                8f,
                                com.mapbox.mapboxsdk.s.a.a.this_(scaleFactor)
                            ),
                            com.mapbox.mapboxsdk.s.a.a.const_(
                                18f,
                                com.mapbox.mapboxsdk.s.a.a.this_(1.5f)
                            )
                        )
                    )
                )
            }
            this.autoMarkerSource = markerSource as GeoJsonSource
        }
        // Stored in both branches, so a newly created layer also counts as already sized for this
        // state.
        this.currentZoomState = autoZoomState
    }

    private fun initAddressMarkerLayer(style: b0) {
        val addressSource = style.catch_(addressesSource)

        if (addressSource == null) {

            initBaseSources(style)

            this.addressSource = GeoJsonSource(addressesSource, FeatureCollection.fromFeatures(ArrayList()))
            style.else_(this.addressSource!!)

            addRouteIcons(style)

            val layer = SymbolLayer(addressesLayer, addressesSource)
            layer.else_(
                c.for_(com.mapbox.mapboxsdk.s.a.a.try_("icon_name")),
                c.if__2(true),
                c.do_(true)
            )
            style.new_(layer, layerSeparator2)

        } else {
            // Icons are checked here too, because the source may have been created by
            // initAddressSource, which does not add them.
            addRouteIcons(style)
            this.addressSource = addressSource as GeoJsonSource
        }
    }

    /**
     * Same source and layer ids as initAddressMarkerLayer, but without registering the route
     * icons.
     */
    private fun initAddressSource(style: b0) {
        val addressSource = style.catch_(addressesSource)

        if (addressSource == null) {

            initBaseSources(style)

            this.addressSource = GeoJsonSource(addressesSource, FeatureCollection.fromFeatures(ArrayList()))
            style.else_(this.addressSource!!)

            val layer = SymbolLayer(addressesLayer, addressesSource)
            layer.else_(
                c.for_(com.mapbox.mapboxsdk.s.a.a.try_("icon_name")),
                c.if__2(true),
                c.do_(true)
            )
            style.new_(layer, layerSeparator2)

        } else {
            this.addressSource = addressSource as GeoJsonSource
        }
    }

    private fun initCarMarkerSource(style: b0) {
        val autoMarkerSource = style.catch_(predlagAutoMarkerSource)

        if (autoMarkerSource == null) {

            initBaseSources(style)

            if (style.this_("auto_icon_name") == null) {
                style.do_("auto_icon_name", BitmapFactory.decodeResource(mapView.resources, R.drawable.car))
            }

            val source = GeoJsonSource(predlagAutoMarkerSource, FeatureCollection.fromFeatures(ArrayList()))
            this.carMarkerSource = source
            style.else_(source)

            val layer = SymbolLayer(predlagAutoMarkerLayer, predlagAutoMarkerSource)
            layer.else_(
                c.case_(
                    com.mapbox.mapboxsdk.s.a.a.case_(
                        com.mapbox.mapboxsdk.s.a.a.for_(1.3), com.mapbox.mapboxsdk.s.a.a.throw_(),
                        com.mapbox.mapboxsdk.s.a.a.const_(0f, com.mapbox.mapboxsdk.s.a.a.this_(0.35f)),
                        com.mapbox.mapboxsdk.s.a.a.const_(8f, com.mapbox.mapboxsdk.s.a.a.this_(0.35f)),
                        com.mapbox.mapboxsdk.s.a.a.const_(18f, com.mapbox.mapboxsdk.s.a.a.this_(1.5f))
                    )
                )
            )
            layer.else_(c.try_(com.mapbox.mapboxsdk.s.a.a.try_("azimuth")))
            layer.else_(c.new_("auto_icon_name"))
            layer.else_(c.do_(true))

            style.new_(layer, layerSeparator)

        } else {
            this.carMarkerSource = autoMarkerSource as GeoJsonSource
        }
    }

    private fun initSecondaryAutoLine(style: b0) {
        val secondaryLineSource = style.catch_(predlagAutoSource2)

        if (secondaryLineSource == null) {

            initBaseSources(style)

            val source = GeoJsonSource(predlagAutoSource2, FeatureCollection.fromFeatures(ArrayList()))
            predlagSource2 = source
            style.else_(source)

            val layer = LineLayer(predlagAutoLayer2, predlagAutoSource2)
            layer.else_(
                c.goto_(
                    a.new_(
                        mapView.context,
                        R.color.app_black
                    )
                ),
                c.else_("round"),
                c.break_("round"),
                c.class_(4f)
            )
            style.case_(layer, layerSeparator)
            predlagLayer2 = layer
        } else {
            predlagSource2 = secondaryLineSource as GeoJsonSource
            // Expects the layer to exist whenever its source does. If the layer is missing, the
            // non-null cast throws.
            predlagLayer2 = style.break_(predlagAutoLayer2) as LineLayer
        }
    }

    private fun initPrimaryAutoLine(style: b0) {
        val primaryLineSource = style.catch_(predlagAutoSource1)

        if (primaryLineSource == null) {

            initBaseSources(style)

            val source = GeoJsonSource(predlagAutoSource1, FeatureCollection.fromFeatures(ArrayList()))
            predlagSource1 = source
            style.else_(source)

            val layer = LineLayer(predlagAutoLayer1, predlagAutoSource1)
            layer.else_(
                c.goto_(
                    a.new_(
                        mapView.context,
                        R.color.app_black
                    )
                ),
                c.else_("round"),
                c.break_("round"),
                c.class_(4f)
            )
            style.case_(layer, layerSeparator)
            predlagLayer1 = layer
        } else {
            predlagSource1 = primaryLineSource as GeoJsonSource
            // Expects the layer to exist whenever its source does. If the layer is missing, the
            // non-null cast throws.
            predlagLayer1 = style.break_(predlagAutoLayer1) as LineLayer
        }
    }

    /**
     * Creates two empty anchor layers that every other layer is placed against. The check is by
     * layer id, so repeated calls add nothing.
     */
    private fun initBaseSources(style: b0) {
        if (style.break_(layerSeparator) == null) {
            style.else_(GeoJsonSource(sourceSeparator))
            style.for_(SymbolLayer(layerSeparator, sourceSeparator))
        }
        if (style.break_(layerSeparator2) == null) {
            style.else_(GeoJsonSource(sourceSeparator2))
            // layerSeparator2 is placed against layerSeparator, so the first block must run before
            // this one.
            style.new_(SymbolLayer(layerSeparator2, sourceSeparator2), layerSeparator)
        }
    }

    /**
     * Each image is registered only when its name is absent, so repeated calls keep the first
     * bitmaps.
     */
    private fun addRouteIcons(style: b0) {
        if (style.this_("from_icon_name") == null) {
            style.do_("from_icon_name", iconProvider.getManIcon().toBitmap())
        }
        if (style.this_("to_icon_name") == null) {
            style.do_("to_icon_name", iconProvider.getFinishIcon().toBitmap())
        }
        if (style.this_("waypoint_icon_name") == null) {
            style.do_("waypoint_icon_name", iconProvider.getWaypointIcon().toBitmap())
        }
    }
}
