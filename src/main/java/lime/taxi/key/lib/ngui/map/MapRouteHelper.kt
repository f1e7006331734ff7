/*
 * Draws a taxi order on a Mapbox MapView: the route polyline, address markers, animated markers
 * for nearby autos, the track of the order's auto, and an animated order path. All GeoJSON drawing
 * goes through a MapLayerManager, and camera framing uses whatever route, address and path points
 * are stored when the map is ready. Most work is deferred, either to getMapAsync callbacks or to
 * Runnables posted on the MapView. The animation Runnables re-post themselves until their
 * animation ends, the view is destroyed, or stop() sets the shared stopped flag. Public setters
 * and these Runnables share fields such as routeLatLngs, addressPoints, orderPathLatLngs and
 * trackPoints, so a setter's new value is what the next frame reads.
 */
package lime.taxi.key.lib.ngui.map

import android.graphics.RectF

import com.google.gson.JsonObject
import com.mapbox.geojson.Feature
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.annotations.Polyline
import com.mapbox.mapboxsdk.annotations.PolylineOptions
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.turf.TurfMeasurement

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

import lime.taxi.key.id52.R
import lime.taxi.key.lib.ngui.address.AbstractAddress
import lime.taxi.key.lib.ngui.icon.MarkerIcons
import lime.taxi.key.lib.ngui.orderprogress.CameraController
import lime.taxi.key.lib.service.Session
import lime.taxi.key.lib.utils.AppLogger
import lime.taxi.key.lib.utils.MapUtils
import lime.taxi.taxiclient.webAPIv2.AutoInfo

class MapRouteHelper(
        private val mapView: MapView
) {
    private val logger = AppLogger.getInstance()
    private val logTag = "mapHelper"

    companion object {
        /**
         * Property name under which every auto feature carries its bearing in degrees.
         */
        private const val KEY_ANGLE = "azimuth"
        private val lineWidth = 5f
        /**
         * Padding in dp (left, top, right, bottom); getScaledPadding converts it to pixels before
         * the camera fits several points.
         */
        private val edgePadding = RectF(30f, 45f, 30f, 30f)

        /**
         * Fallback view when there is nothing to frame, built from the configured district's
         * south-west and north-east corners.
         */
        fun boundsFromDistricts(): LatLngBounds {
            val districtInfo = Session.getInstance().settings.currentConfig.districtInfo
            return LatLngBounds.Builder().include(LatLng(districtInfo.bound_latsw, districtInfo.bound_lonsw))
                    .include(LatLng(districtInfo.bound_latne, districtInfo.bound_lonne))
                    .build()
        }
    }

    /**
     * Holds at most two points, set by updateRoutePoints: the auto's previous animated position
     * and its new one. fitCameraToRoute includes them.
     */
    private var routeLatLngs: List<LatLng> = ArrayList()
    /**
     * Latest address points. They are part of every camera fit, and setTrackPoints uses the first
     * one for its connector line.
     */
    private var addressPoints: List<Point> = ArrayList()
    /**
     * Delay before address markers are drawn, and between retries while the style is not loaded.
     * It is also the start delay of the order path animation.
     */
    private val addressUpdateDelay = 500L
    private var stopped: Boolean = false
    private var style: Style? = null
    private var routePolyline: Polyline? = null
    /**
     * Milliseconds between frames of the auto marker animation.
     */
    private var autoFrameDelay = 10L
    /**
     * Weight of the newest velocity in the smoothing: 0.03 means each frame keeps 97% of the
     * previous velocity.
     */
    private var smoothingFactor = 0.03
    /**
     * Turns a coordinate gap in degrees into degrees per millisecond. For example, a gap of 0.001°
     * gives an instant velocity of about 8.3e-8°/ms.
     */
    private var velocityScale = 8.333333e-05f
    /**
     * Most degrees an auto marker's bearing turns in one frame.
     */
    private val animationSpeed = 1f
    /**
     * Segments of 10 m or less never change a bearing.
     */
    private val minSegmentMeters = 10
    /**
     * The single auto animation loop. It is created on the first change of nearestAutos and then
     * only receives new lists.
     */
    private var autoAnimator: AutoAnimator? = null
    /**
     * Animated state per AutoInfo.idx. The setter adds entries for new autos, the animator
     * replaces them each frame, and updateNearestAutos prunes them.
     */
    private val autoMarkers = HashMap<Int, AutoState>()
    // Registers markers for newly seen autos and starts or feeds the animation loop
    private var nearestAutos: List<AutoInfo> = ArrayList()
                set(value) {
                    // Skips all work when the new list equals the current one.
                    if (field == value)
                        return
                    field = value
                    value.forEach {
                        // Only autos that have a coordinate and no state yet get one. It starts at
                        // the reported position with zero velocity, while existing states keep
                        // their animated position.
                        if (autoMarkers[it.idx] == null && it.coord != null) {
                            autoMarkers[it.idx] = AutoState(
                                    position = LatLng(it.coord.lat, it.coord.lon),
                                    azimuth = it.azimuth.toFloat(),
                                    timestamp = System.currentTimeMillis(),
                                    velocityLat = 0f,
                                    velocityLon = 0f
                            )
                        }
                    }
                    // Only one loop is ever posted. Later lists are handed to it instead of
                    // starting another loop.
                    if (autoAnimator == null) {
                        autoAnimator = AutoAnimator(value)
                        mapView.postDelayed(autoAnimator, autoFrameDelay)
                    } else {
                        // Because the field and autoInfos are set together, the equality check at
                        // the start of AutoAnimator.run keeps passing.
                        autoAnimator!!.autoInfos = value
                    }
                }
    /**
     * Length of the trip animation in milliseconds. Divided by targetFps, it gives 1000 / 60 = 16
     * ms per frame in Long arithmetic.
     */
    private val frameInterval = 1000L
    private val targetFps = 60
    /**
     * Most degrees the trip auto's bearing turns per frame.
     */
    private val orderSpeed = 7f
    /**
     * Bearing of the trip auto marker. It is kept between calls so that turning continues from the
     * last drawn value.
     */
    private var currentAzimuth: Float = 0f
    /**
     * Track of the order's auto; its last entry is the current position.
     */
    private var trackPoints: List<lime.taxi.taxiclient.webAPIv2.Point> = ArrayList()
    /**
     * Index up to which bearings were taken from the track. TripAnimator sets it to the last index
     * each frame, so a later snap walks only new segments.
     */
    private var trackIndex: Int = 0
    /**
     * Length of the order path animation in milliseconds. Divided by pathFrameRate, it gives 1500
     * / 90 = 16 ms per frame.
     */
    private val fitDelay = 1500L
    private val pathFrameRate = 90
    /**
     * Path being animated; setOrderPath compares against it to ignore repeats.
     */
    private var orderPathLatLngs: List<LatLng> = ArrayList()
    /**
     * Zero means the order path animator has not run its first frame yet.
     */
    private var orderPathStartTime: Long = 0
    /**
     * Address points whose first and last entries are joined to the ends of the order path.
     */
    private var orderPathPoints: List<Point> = ArrayList()
    /**
     * Zero means the trip animator has not run its first frame yet.
     */
    private var tripStartTime: Long = 0
    /**
     * Pixels added to the bottom padding, only when the camera fits two or more points.
     */
    var extraBottomPadding: Int = 0
    val iconFactory = MarkerIcons(mapView.context)
    private val featureLayer = MapLayerManager(mapView, iconFactory)
    /**
     * Receives camera moves while tracking the trip; when null, the camera does not follow.
     */
    var orderProgressListener: CameraController? = null

    init {
        initFeatureLayer()
    }

    /**
     * Returns the cached style or null. On null it asks the map asynchronously, so the first call
     * returns null and a later call sees the style once onMapReady has run. AddressUpdater relies
     * on retrying.
     */
    private fun ensureStyle(): Style? {
        if (style == null) {
            mapView.getMapAsync(object: OnMapReadyCallback {
                override fun onMapReady(mapboxMap: MapboxMap) {
                    style = mapboxMap.style
                }
            })
        }
        return style
    }

    /**
     * Runs each side of edgePadding through Session.dpToPx. fitCameraToRoute calls it once per
     * side.
     */
    private fun getScaledPadding(): RectF {
        return Session.getInstance().run {
            RectF(dpToPx(edgePadding.left).toFloat(), dpToPx(edgePadding.top).toFloat(), dpToPx(edgePadding.right).toFloat(), dpToPx(edgePadding.bottom).toFloat())
        }
    }

    /**
     * With needDraw false, an equal list returns false and changes nothing. Otherwise the list is
     * stored, markers are scheduled 500 ms later and the camera refits at once, returning true.
     * The updater draws the list passed here, even if the field changes before it runs.
     */
    fun updateAddressPoints(addressPointList: List<Point>, needDraw: Boolean = true): Boolean {
        if (!needDraw) {
            if (addressPoints == addressPointList)
                return false
        }
        addressPoints = addressPointList
        mapView.postDelayed(AddressUpdater(addressPointList), addressUpdateDelay)
        fitCameraToRoute()
        return true
    }

    /**
     * addressPoints now holds only this point, so later fits include it alone among addresses.
     */
    fun showSinglePoint(point: Point, iconId: Int) {
        addressPoints = listOf(point)
        featureLayer.updateArrivingIcon(iconId)
        featureLayer.showArrivingMarker(point)
    }

    /**
     * Addresses whose toPoint gives null are dropped, so the result can be shorter than the input
     * and indexes need not line up.
     */
    private fun convertAddressesToPoints(addressList: List<AbstractAddress>): List<Point> {
        return ArrayList<Point>().apply {
            addressList.forEach { address ->
                address.toPoint()?.let {
                    add(it.toMapboxPoint())
                }
            }
        }
    }

    // Moves every intermediate address onto the nearest point of the route
    fun snapAddressesToRoute(addresses: List<AbstractAddress>, route: List<LatLng>?): List<Point> {
        val points = convertAddressesToPoints(addresses)
        // Two points or fewer have no intermediate ones. A null or empty route returns the points
        // unchanged.
        if (points.size <= 2 || route == null || route.size <= 0) {
            return points
        }
        val adapted = ArrayList<Point>()
        points.forEach { point ->
            if (point === points.first() || point === points.last()) {
                // The identity check keeps both endpoints as they are. With four addresses, for
                // example, the first and last are kept and the middle two are snapped.
                adapted.add(point)
                return@forEach
            }
            var closestPoint = route.first().toPoint()
            // The first route vertex always overwrites this starting value through the identity
            // check below, so the search starts from that vertex's distance.
            var minDist = 0.0
            route.forEach {
                val routePoint = it.toPoint()
                // Only route vertices are candidates. Because the comparison is strict, a tie
                // keeps the earlier vertex.
                val dist = TurfMeasurement.distance(point, routePoint, "meters")
                if (dist < minDist || it === route.first()) {
                    minDist = dist
                    closestPoint = routePoint
                }
            }
            adapted.add(closestPoint)
        }
        return adapted
    }

    /**
     * A null autoPoint clears the route points. The previous animated position is added only when
     * route points already exist and autoId has a marker state.
     */
    fun updateRoutePoints(autoPoint: LatLng?, autoId: Int) {
        val points = ArrayList<LatLng>()
        if (autoPoint != null) {
            if (routeLatLngs.size > 0) {
                autoMarkers[autoId]?.apply {
                    points.add(position)
                }
            }
            points.add(autoPoint)
        }
        routeLatLngs = points
    }

    fun drawRoute(latLngs: List<LatLng>?) {
        // Removes the previous polyline first, so at most one route polyline is on the map. A null
        // or empty list leaves none.
        mapView.getMapAsync(object: OnMapReadyCallback {
            override fun onMapReady(mapboxMap: MapboxMap) {
                routePolyline?.let {
                    mapboxMap.removePolyline(it)
                    routePolyline = null
                }
                if (latLngs.isNullOrEmpty())
                    return
                routePolyline = mapboxMap.addPolyline(
                    PolylineOptions()
                        .addAll(latLngs)
                        .width(lineWidth)
                        .color(mapView.resources.getColor(R.color.frm_order_primary_color)))
            }
        })
    }

    /**
     * Moves the camera at once, without animation, to the district bounds with zero padding.
     */
    private object DistrictCameraCallback : OnMapReadyCallback {
        override fun onMapReady(mapboxMap: MapboxMap) {
            mapboxMap.moveCamera(MapUtils.newLatLngBounds(boundsFromDistricts(), 0))
        }
    }

    /** Centres the map on the last known location, or on the district when there is none. */
    fun moveToCurrentLocation() {
        val location = Session.getInstance().lastLocation
        if (location == null) {
            resetCamera()
            return
        }
        // Keeps the current zoom and only animates the centre. The location is read before the map
        // callback runs.
        mapView.getMapAsync(OnMapReadyCallback { it.animateCamera(CameraUpdateFactory.newLatLng(LatLng(location.latitude, location.longitude))) })
    }

    fun resetCamera() {
        mapView.getMapAsync(DistrictCameraCallback)
    }

    fun clearAutoMarkers() {
        // Goes through the setter, so the animator receives an empty list and draws no autos on
        // its next frame. Stored marker states remain.
        nearestAutos = emptyList()
    }

    fun clearRouteLayer() {
        featureLayer.clearRoutes()
    }

    fun fitCameraToRoute(animateDuration: Int = 600) {
        // Collects the route points, polyline, addresses and order path as they are when the map
        // is ready, not at call time. No points gives the district bounds, one point centres on it
        // at zoom 16, and more give padded bounds. For example, two addresses alone are framed as
        // their bounding box.
        mapView.getMapAsync(object: OnMapReadyCallback {
            override fun onMapReady(mapboxMap: MapboxMap) {
                val allRoutePoints = ArrayList<LatLng>()
                if (routeLatLngs.size > 0) {
                    allRoutePoints.addAll(routeLatLngs)
                }
                routePolyline?.let {
                    allRoutePoints.addAll(it.points)
                }
                addressPoints.forEach {
                    allRoutePoints.add(LatLng(it.latitude(), it.longitude()))
                }
                orderPathLatLngs.forEach { allRoutePoints.add(it) }
                val update = when {
                    allRoutePoints.isEmpty() -> {
                        MapUtils.newLatLngBounds(boundsFromDistricts(), 0)
                    }
                    allRoutePoints.size == 1 -> {
                        CameraUpdateFactory.newLatLngZoom(allRoutePoints[0], 16.0)
                    }
                    else -> {
                        val builder = LatLngBounds.Builder()
                        allRoutePoints.forEach {
                            builder.include(it)
                        }
                        CameraUpdateFactory.newLatLngBounds(
                                builder.build(),
                                getScaledPadding().left.toInt(),
                                getScaledPadding().top.toInt(),
                                getScaledPadding().right.toInt(),
                                getScaledPadding().bottom.toInt() + extraBottomPadding
                        )
                    }
                }
                mapboxMap.animateCamera(update, animateDuration)
            }
        })
    }

    fun updateNearestAutos(nearestAutos: List<AutoInfo>) {
        // Starts by assuming every stored state will be removed, then keeps each one whose idx
        // appears in the new list with a coordinate. With states 3 and 5, a new list holding 5
        // with a coordinate and 3 without one removes 3 and keeps 5.
        val needRemove = ArrayList(autoMarkers.toList())
        // A separate copy is iterated so that needRemove can shrink inside the loop.
        val forCheck = ArrayList(needRemove)
        nearestAutos.forEach {
            for (pair in forCheck) {
                if (it.idx == pair.first) {
                    if (it.coord != null) {
                        needRemove.remove(pair)
                    }
                    break
                }
            }
        }

        needRemove.forEach {
            autoMarkers.remove(it.first)
        }

        // Assigned after pruning, so the setter creates states only for autos that have a
        // coordinate and no surviving state.
        this.nearestAutos = nearestAutos
    }

    /**
     * Draws address markers from its own copy of the list once the map style exists.
     */
    inner class AddressUpdater(private val addressPoints: List<Point>): Runnable {
        override fun run() {
            if (mapView.isDestroyed() || stopped)
                return
            // Retry until the map style is available
            if (ensureStyle() == null) {
                mapView.postDelayed(this, addressUpdateDelay)
                return
            }
            featureLayer.showRoutePoints(addressPoints)
        }
    }

    inner class AutoAnimator(autoInfos: List<AutoInfo>): Runnable {
        var autoInfos: List<AutoInfo> = autoInfos

        override fun run() {
            // Ends the loop when the helper's list no longer equals this animator's, when the view
            // is destroyed, or when the helper is stopped.
            if (nearestAutos != autoInfos || mapView.isDestroyed() || stopped)
                return
            val autoFeatures = ArrayList<Feature>()
            this.autoInfos.forEach { autoInfo ->
                autoMarkers[autoInfo.idx]?.let { autoState ->
                    val currentTime = System.currentTimeMillis()
                    // Elapsed time is clamped to 1..100 ms. A two-second gap moves the marker as
                    // if 100 ms had passed, and a zero gap still moves it a little.
                    val timeSinceLastUpdate = max(1L, min(100L, currentTime - autoState.timestamp))
                    // Gap between the reported coordinate and the animated position. Worked
                    // example: a gap of 0.001° with zero previous velocity gives 8.3e-8°/ms,
                    // smoothed to 2.5e-9°/ms, which is 2.5e-8° of movement over a 10 ms frame.
                    val deltaLat = autoInfo.coord.lat - autoState.position.getLatitude()
                    val deltaLon = autoInfo.coord.lon - autoState.position.getLongitude()

                    val instantVx = deltaLat * velocityScale
                    val instantVy = deltaLon * velocityScale

                    // Exponential smoothing of the marker velocity
                    val newVx = autoState.velocityLat * (1 - smoothingFactor) + instantVx * smoothingFactor
                    val newVy = autoState.velocityLon * (1 - smoothingFactor) + instantVy * smoothingFactor

                    val newPositionLat = autoState.position.getLatitude() + newVx * timeSinceLastUpdate
                    val newPositionLon = autoState.position.getLongitude() + newVy * timeSinceLastUpdate
                    val newPointLatLng = LatLng(newPositionLat, newPositionLon)
                    // The bearing turns by at most animationSpeed degrees per frame, toward the
                    // line from the animated position to the reported one.
                    val newAzimuth = interpolateBearing(
                            autoState.azimuth,
                            autoState.position.toPoint(),
                            autoInfo.coord.toMapboxPoint(),
                            animationSpeed)
                    // A new immutable state replaces the old one, and its timestamp becomes this
                    // frame's time.
                    autoMarkers[autoInfo.idx] = AutoState(
                            position = newPointLatLng,
                            azimuth = newAzimuth,
                            timestamp = currentTime,
                            velocityLat = newVx.toFloat(),
                            velocityLon = newVy.toFloat()
                    )

                    val autoFeatureProps = JsonObject().apply {
                        addProperty(KEY_ANGLE, newAzimuth)
                    }
                    val autoFeature = Feature.fromGeometry(Point.fromLngLat(newPositionLon, newPositionLat), autoFeatureProps)
                    autoFeatures.add(autoFeature)
                }
            }

            // All autos are redrawn as one feature list per frame; autos without a state are not
            // drawn.
            featureLayer.setAddressFeatures(autoFeatures)

            mapView.postDelayed(this, autoFrameDelay)
        }
    }

    /**
     * Snapshot of one auto marker. Velocities are in degrees per millisecond along latitude and
     * longitude.
     */
    inner class AutoState(val position: LatLng,
                          val azimuth: Float,
                          val timestamp: Long,
                          val velocityLat: Float,
                          val velocityLon: Float)


    fun setTrackPoints(track: List<lime.taxi.taxiclient.webAPIv2.Point>) {
        /**
         * An equal track only recentres the camera on its last point over 2000 ms.
         */
        if (trackPoints == track) {
            orderProgressListener?.moveCamera(trackPoints.last(), 2000, false)
            return
        }
        /**
         * True when more than one point arrived since the last call, so the marker jumps instead
         * of easing. For example, 3 → 6 points snaps, while 5 → 6 animates the last segment.
         */
        val isToSnap = ((track.size - trackPoints.size) > 1)
        trackPoints = track
        when {
            // A single point places the marker and moves the camera without any animation.
            trackPoints.size == 1 -> {
                trackPoints[0].apply {
                    addAutoFeature(toMapboxPoint(), currentAzimuth)
                    orderProgressListener?.moveCamera(this, 2000, false)
                    logger.log(logTag + " showTripAutoMarker + " + this)
                }
            }
            else -> {
                startTripAnimation(isToSnap)
            }
        }
        /**
         * When addresses exist, draws a connector from the first address to the start of the
         * track.
         */
        addressPoints.takeIf { it.isNotEmpty() }?.let {
            featureLayer.setCompoundAdrFeatures(listOf(buildSegmentFeature(it.first(), trackPoints.first().toMapboxPoint())))
        }
    }

    private fun startTripAnimation(isToSnap: Boolean) {
        logger.log(logTag + " runAnimationTripTimer start withOutAnim " + isToSnap)
        // Reset so that the new animator's first frame moves the camera and starts timing.
        tripStartTime = 0
        mapView.post(TripAnimator(isToSnap))
    }

    /**
     * Replaces the trip auto feature with one at the given point that carries the bearing.
     */
    private fun addAutoFeature(point: Point, azimuth: Float) {
        val autoFeatureProps = JsonObject().apply {
            addProperty(KEY_ANGLE, azimuth)
        }
        val newAutoFeature = Feature.fromGeometry(point, autoFeatureProps)
        featureLayer.setTripAutoFeature(newAutoFeature)
    }

    inner class TripAnimator(private val withOutAnim: Boolean): Runnable {
        override fun run() {
            if (mapView.isDestroyed() || stopped)
                return
            // On the first frame only, the camera goes to the last track point: in 1 ms when
            // snapping, otherwise over 2000 ms.
            if (tripStartTime == 0L) {
                logger.log(logTag + " AnimationTripTimerRunnable start")
                orderProgressListener?.moveCamera(trackPoints.last(), if (withOutAnim) 1 else 2000, false)
                tripStartTime = System.currentTimeMillis()
            }

            // Progress runs from 0 to 1 over frameInterval; 500 ms elapsed gives 0.5.
            val interpolationProgress = (System.currentTimeMillis() - tripStartTime).toDouble() / frameInterval

            val coveredPoints = ArrayList<Point>()
            trackPoints.forEach {
                // Every point not equal to the last one forms the drawn line. The last point is
                // added separately as the animated endpoint.
                if (it != trackPoints.last()) {
                    coveredPoints.add(it.toMapboxPoint())
                }
            }
            var destinationPoint = trackPoints.last().toMapboxPoint()
            if (interpolationProgress >= 1 || withOutAnim) {
                if (withOutAnim) {
                    // When snapping, walks each new segment from trackIndex. The bearing becomes
                    // that of the last segment longer than 10 m, and shorter segments keep the
                    // previous bearing.
                    while (trackIndex < trackPoints.size - 1) {
                        val startPoint = trackPoints[trackIndex].toMapboxPoint()
                        val endPoint = trackPoints[trackIndex + 1].toMapboxPoint()
                        if (TurfMeasurement.distance(startPoint, endPoint, "meters") > minSegmentMeters) {
                            currentAzimuth = TurfMeasurement.bearing(startPoint, endPoint).toFloat()
                        }
                        trackIndex++
                    }
                }
                logger.log(logTag + " AnimationTripTimerRunnable finish")
            } else {
                val startingPoint = trackPoints[trackPoints.size - 2].toMapboxPoint()
                val endingPoint = trackPoints.last().toMapboxPoint()
                // Turf's default unit is kilometers, which matches the unit passed to destination
                // below.
                val segmentDistance = TurfMeasurement.distance(startingPoint, endingPoint)
                // Sine ease-in-out along the last segment
                val easedFraction = Math.sin((interpolationProgress - 0.5) * Math.PI) / 2 + 0.5
                val interpolatedDistance = segmentDistance * easedFraction
                destinationPoint = TurfMeasurement.destination(startingPoint, interpolatedDistance, TurfMeasurement.bearing(startingPoint, endingPoint), "kilometers")
                // The bearing only turns once the marker has moved, by up to orderSpeed degrees
                // per frame.
                if (interpolatedDistance != 0.0) {
                    currentAzimuth = interpolateBearing(currentAzimuth, startingPoint, endingPoint, orderSpeed)
                }
            }

            addAutoFeature(destinationPoint, currentAzimuth)
            coveredPoints.add(destinationPoint)
            val newFeature = Feature.fromGeometry(LineString.fromLngLats(coveredPoints))
            featureLayer.setTripPathFeature(newFeature)
            trackIndex = trackPoints.size - 1
            // Re-posts every 16 ms until the ease finishes; snapping draws a single frame.
            if (interpolationProgress < 1 && !withOutAnim) {
                mapView.postDelayed(this, frameInterval / targetFps)
            }
        }
    }

    private enum class TurnSide {
        LEFT,
        RIGHT
    }

    /**
     * Bearings are in -180..180 and o1 is the target. With equal signs, RIGHT means the target is
     * larger. With mixed signs, the side depends on whether the shorter turn crosses ±180. From
     * 170 to -170, for example, 170 + 170 > 180 gives RIGHT; from -10 to 30, 30 + 10 < 180 also
     * gives RIGHT.
     */
    private fun getTurnSide(o1: Float, o2: Float): TurnSide {
        var side = TurnSide.LEFT
        if (o1 < 0 && o2 < 0 || o1 > 0 && o2 > 0) {
            if (o1 > o2) side = TurnSide.RIGHT
        } else {
            if (o1 < o2) {
                if (abs(o1) + o2 > 180) side = TurnSide.RIGHT
            } else {
                if (o1 + Math.abs(o2) < 180) side = TurnSide.RIGHT
            }
        }
        return side
    }

    // Turns the bearing towards the segment direction by at most speedFactor degrees
    private fun interpolateBearing(from: Float,
                                   startPoint: Point,
                                   endPoint: Point,
                                   speedFactor: Float): Float {
        // For a segment of 10 m or less the target stays at from, so the window check below
        // returns from unchanged.
        var targetBearing = from
        var side = TurnSide.LEFT
        if (TurfMeasurement.distance(startPoint, endPoint, "meters") > minSegmentMeters) {
            targetBearing = TurfMeasurement.bearing(startPoint, endPoint).toFloat()
            side = getTurnSide(targetBearing, from)
        }
        // Within speedFactor of the target, the bearing snaps to it exactly. From 88 toward 90
        // with a step of 7, for example, the result is 90.
        if (from > targetBearing - speedFactor && from < targetBearing + speedFactor) {
            return targetBearing
        }

        // Otherwise it steps toward the chosen side and wraps back into -180..180: from 175, a
        // RIGHT step of 7 gives 182, which becomes -178.
        var interBearing = from + (if (side == TurnSide.RIGHT) speedFactor else -speedFactor) as Float
        if (interBearing > 180) {
            interBearing -= 360
        }
        if (interBearing < -180) {
            interBearing += 360
        }

        return interBearing
    }


    /**
     * A null path or a path equal to the current one returns false. A new path stores the given
     * address points and restarts the animation, returning true.
     */
    fun setOrderPath(latLngs: List<LatLng>?, addressPoints: List<Point>): Boolean {
        if (latLngs == null) {
            return false
        }
        if (latLngs != orderPathLatLngs) {
            startOrderPathAnimation(latLngs, addressPoints)
            return true
        }
        return false
    }

    /**
     * One path vertex with its cumulative distance in meters and its fraction of the total length.
     */
    inner class PathPoint(
            val latLng: LatLng,
            val progress: Float,
            val distance: Float
    )

    private fun startOrderPathAnimation(latLngs: List<LatLng>, addressPoints: List<Point>) {
        orderPathLatLngs = latLngs
        orderPathPoints = addressPoints
        orderPathStartTime = 0
        /**
         * Resetting the start time lets the new animator's first frame start timing.
         */
        mapView.postDelayed(OrderPathAnimator(), addressUpdateDelay)
    }

    inner class OrderPathAnimator(): Runnable {
        private val pathPoints: ArrayList<PathPoint> = ArrayList()
        override fun run() {
            if (mapView.isDestroyed() || stopped)
                return
            // The first frame starts the clock and draws only the connector at the path's start.
            if (orderPathStartTime == 0.toLong()) {
                orderPathStartTime = System.currentTimeMillis()
                drawOrderPathLine(true)
            }
            // Builds the vertex table once per animator and refits the camera so that it includes
            // the new path.
            if (pathPoints.isEmpty()) {
                buildPathPoints()
                fitCameraToRoute()
            }
            // An IndexOutOfBoundsException anywhere in this frame is caught, and then the frame is
            // not re-posted.
            try {
                // Progress over 1500 ms; 750 ms elapsed gives 0.5.
                val progress = (System.currentTimeMillis() - orderPathStartTime).toFloat() / fitDelay
                val coveredOrderPathPoints = ArrayList<Point>()

                when {
                    // Past the end, the whole path is drawn with both connectors and the loop
                    // stops.
                    progress > 1 -> {
                        orderPathLatLngs.forEach { coveredOrderPathPoints.add(it.toPoint()) }
                        drawOrderPathLine()
                    }
                    else -> {
                        for (i in 0 until pathPoints.size - 1) {
                            val start = pathPoints[i]
                            val end = pathPoints[i + 1]

                            // Finds the segment whose progress range holds the current value.
                            // Example: segments of 100 m and 300 m give vertex fractions 0, 0.25
                            // and 1. At 0.5, the second segment gets (0.5 - 0.25) / 0.75 = 1/3 of
                            // 300 m, so the point lies 100 m past the middle vertex.
                            if (progress > start.progress && progress < end.progress) {
                                val coveredPathPoints = orderPathLatLngs.subList(0, pathPoints.indexOf(start) + 1)
                                coveredPathPoints.forEach { coveredOrderPathPoints.add(it.toPoint()) }
                                val startPoint = start.latLng.toPoint()
                                val endPoint = end.latLng.toPoint()
                                val segmentDistance = end.distance - start.distance
                                val pointFromPath = TurfMeasurement.destination(startPoint, (((progress - start.progress) / (end.progress - start.progress)) * segmentDistance).toDouble(), TurfMeasurement.bearing(startPoint, endPoint), "meters")
                                coveredOrderPathPoints.add(pointFromPath)
                                break
                            }
                        }
                    }
                }

                val newOrderPathFeature = Feature.fromGeometry(LineString.fromLngLats(coveredOrderPathPoints))
                featureLayer.setPathFeature(newOrderPathFeature)
                // Keeps posting every 16 ms while progress is at most 1. The next frame passes 1
                // and draws the final state.
                if (progress <= 1) {
                    mapView.postDelayed(this, fitDelay / pathFrameRate)
                }
            } catch (e: IndexOutOfBoundsException) {
            }
        }

        // Stores each path vertex with its share of the total path length
        private fun buildPathPoints() {
            // An empty path leaves the table empty, so no segment matches until progress passes 1.
            if (orderPathLatLngs.isNotEmpty()) {
                var distanceSum = 0f
                pathPoints.add(PathPoint(orderPathLatLngs.first(), 0f, 0f))

                val fullDistance = computePathLength()

                for (i in 0 until orderPathLatLngs.size - 1) {
                    val start = orderPathLatLngs[i]
                    val end = orderPathLatLngs[i + 1]
                    distanceSum += (TurfMeasurement.distance(start.toPoint(), end.toPoint(), "meters").toFloat())
                    pathPoints.add(PathPoint(end, distanceSum / fullDistance, distanceSum))
                }
            }
        }

        /**
         * Sum of the vertex-to-vertex distances in meters.
         */
        private fun computePathLength(): Float {
            var pathLength = 0f
            for (i in 0 until orderPathLatLngs.size - 1) {
                val start = orderPathLatLngs[i]
                val end = orderPathLatLngs[i + 1]
                pathLength += (TurfMeasurement.distance(start.toPoint(), end.toPoint(), "meters").toFloat())
            }
            return pathLength
        }
    }

    private fun drawOrderPathLine(isFirst: Boolean = false) {
        val orderDashedLineFeatures = ArrayList<Feature>()
        // Connectors need at least two addresses, a non-empty path, and a first and last address
        // at different coordinates. Otherwise the empty list clears any connectors.
        if (orderPathPoints.size > 1 && orderPathLatLngs.isNotEmpty() && orderPathPoints.first().coordinates() != orderPathPoints.last().coordinates()) {
            orderDashedLineFeatures.add(buildSegmentFeature(orderPathPoints.first(), orderPathLatLngs.first().toPoint()))
            // The first frame shows only the start connector, and the end connector appears once
            // the path is complete.
            if (!isFirst) {
                orderDashedLineFeatures.add(buildSegmentFeature(orderPathPoints.last(), orderPathLatLngs.last().toPoint()))
            }
        }
        featureLayer.setCompoundAdrFeatures(orderDashedLineFeatures)
    }

    /**
     * Straight two-point line feature used for the connectors.
     */
    private fun buildSegmentFeature(startPoint: Point, endPoint: Point): Feature {
        return Feature.fromGeometry(
            LineString.fromLngLats(
                listOf(
                    startPoint,
                    endPoint
                )
            )
        )
    }

    fun drawSegment(first: Point, second: Point) {
        val segment = buildSegmentFeature(first, second)
        // Replaces any existing connector features with this single segment.
        featureLayer.setCompoundAdrFeatures(listOf(segment))
    }

    fun stop() {
        // The flag is never cleared again, so every posted Runnable returns without drawing from
        // now on.
        stopped = true
    }

    // The layers are made by MapLayerManager on their first update: nothing to set up here.
    fun initFeatureLayer() {}
}
