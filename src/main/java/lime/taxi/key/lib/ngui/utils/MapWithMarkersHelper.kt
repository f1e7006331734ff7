/*
 * Drives a Mapbox MapView. It places address points, draws a route polyline, glides and turns
 * vehicle markers toward their reported positions, plays two route-drawing animations and fits the
 * camera around what is shown. All map layers are written through one MapSourceManager. Vehicle
 * motion is stepped by a Runnable that reposts itself on the view every 10 ms. The two route
 * animators compute frames on their own scheduled executors and post each map update back to the
 * view. The fields addressPoints, recentLatLngs, routePolyline and the order-path points all feed
 * refreshCamera, and reset() runs from init.
 */
package lime.taxi.key.lib.ngui.utils

import android.graphics.RectF
import android.support.v4.content.ContextCompat
import com.google.gson.JsonObject
import com.mapbox.geojson.Feature
import com.mapbox.geojson.LineString
import com.mapbox.geojson.MultiPoint
import com.mapbox.mapboxsdk.annotations.Polyline
import com.mapbox.mapboxsdk.annotations.PolylineOptions
import com.mapbox.mapboxsdk.camera.CameraUpdate
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.turf.TurfConstants
import com.mapbox.turf.TurfMeasurement
import lime.taxi.key.id52.R
import lime.taxi.key.lib.ngui.address.Address
import lime.taxi.key.lib.ngui.orderprogress.OnMapCameraUpdate
import lime.taxi.key.lib.ngui.utils.maps.MapIconProvider
import lime.taxi.key.lib.service.Session
import lime.taxi.key.lib.utils.MapUtils
import lime.taxi.taxiclient.webAPIv2.AutoInfo
import lime.taxi.taxiclient.webAPIv2.Point
import lime.taxi.taxiclient.webAPIv2.ShortAddressInfo
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.min

class MapWithMarkersHelper(private val mapView: MapView) {
    /**
     * Helpers here need no instance: padding is stored in dp and converted on each use, and the
     * two functions read only the session config or the passed view.
     */
    companion object {
        private val padding = RectF(30f, 45f, 30f, 30f) // отступы области карты (в dp)
        private val lineWidth = 5f // толщина линии маршрута на карте
        /**
         * Builds bounds from the south-west and north-east corners in the session's current
         * district config; refreshCamera and moveToDistricts fall back to it when there is nothing
         * else to show.
         */
        fun getDistrictBounds(): LatLngBounds {
            val districtInfo = Session.getInstance().settings.currentConfig.districtInfo
            val builder = LatLngBounds.Builder()
            builder.include(
                LatLng(
                    districtInfo.bound_latsw,
                    districtInfo.bound_lonsw
                )
            )
            builder.include(
                LatLng(
                    districtInfo.bound_latne,
                    districtInfo.bound_lonne
                )
            )
            return builder.build()
        }

        /**
         * Derives a zoom as log2(pxSize / 3200 * 4e7 * cos(lat) / distance), using the smaller
         * view side as pxSize, then caps it at biggestScale. Example: a 1000 px side, lat 0 and
         * distance 1000 give log2(12500) ≈ 13.6, which is returned as is when biggestScale is 16.
         */
        fun calculateZoom(mapView: MapView, biggestScale: Float, distance: Double, lat: Double): Float {
            val pxSize: Double = min(mapView.width.toDouble(), mapView.height.toDouble())
            // Latitude is turned from degrees into radians for cos; a larger distance gives a
            // smaller zoom.
            val mapZoomW: Double = ln(pxSize / 3200.0 * 4e7 * cos(lat * PI / 180) / distance)
            val mapZoom = mapZoomW / ln(2.0)
            return min(mapZoom, biggestScale.toDouble()).toFloat() // не показывать карту на слишком большом масштабе
        }
    }

    // ************** STYLE *************
    private var mapStyle: Style? = null
    /**
     * Returns the cached style. While that is null, it asks the map asynchronously to fill the
     * cache, so an early call can still return null and callers must retry, as
     * AddAddressMarkerRunnable does.
     */
    private fun fetchMapStyle(): Style? {
        if (mapStyle == null) mapView.getMapAsync { map -> mapStyle = map.style }
        return mapStyle
    }

    /**
     * Pushes a fixed list of address points to the source manager once the map style exists. Until
     * then it reposts itself every addressDelay (500 ms), and it gives up silently once the view
     * or this helper is destroyed.
     */
    inner class AddAddressMarkerRunnable(private val addressPointList: List<com.mapbox.geojson.Point>) : Runnable {
        override fun run() {
            if (mapView.isDestroyed || destroyed) return
            if (fetchMapStyle() == null) {
                //Карта еще не до конца отрисовалась
                mapView.postDelayed(this, addressDelay)
                return
            }
            sourceManager.setAddressPoints(addressPointList)
        }
    }

    // ************ К А М Е Р А *************
    private fun buildPathBounds(lng: LatLng, list: List<LatLng>): LatLngBounds {
        // Includes the centre, each route point and each point mirrored through the centre, so the
        // centre stays in the middle of the bounds. Example: centre (10, 20) and point (11, 22)
        // also add (9, 18).
        val boundsBuilder = LatLngBounds.Builder()
        boundsBuilder.include(lng)
        for (latLng in list) {
            boundsBuilder.include(latLng)
            boundsBuilder.include(mirrorLatLng(lng, latLng))
        }
        return boundsBuilder.build()
    }

    /**
     * Converts the dp padding to pixels through Session, building a new RectF on every call.
     */
    private fun getMapPadding(): RectF {
        val services = Session.getInstance()
        return RectF(
            services.dpToPx(padding.left).toFloat(),
            services.dpToPx(padding.top).toFloat(),
            services.dpToPx(padding.right).toFloat(),
            services.dpToPx(padding.bottom).toFloat())
    }

    /**
     * Reflects lng1 through lng, giving 2·lng − lng1 for each coordinate.
     */
    private fun mirrorLatLng(lng: LatLng, lng1: LatLng): LatLng =
            LatLng(lng.latitude + (lng.latitude - lng1.latitude), lng.longitude + (lng.longitude - lng1.longitude))

    /**
     * Centres on center while keeping the side paddings plus the extra top and bottom paddings
     * free. A positive duration animates; otherwise the move is instant. The callback is passed to
     * either call.
     */
    fun moveCameraTo(mapboxMap: MapboxMap, center: LatLng, callback: MapboxMap.CancelableCallback, duration: Int = 0 /*duration > 0 for camera animation*/) {
        val targetLatLng = CameraUpdateFactory.newLatLngPadding(
                center,
                getMapPadding().left.toDouble(),
                getMapTopPadding().toDouble(),
                getMapPadding().right.toDouble(),
                getMapBottomPadding2().toDouble()
        )
        if (duration > 0) {
            mapboxMap.animateCamera(targetLatLng, duration, callback)
        } else {
            mapboxMap.moveCamera(targetLatLng, callback)
        }
    }

    // Показать маршрут от адреса подачи, либо сам адрес с последующим приближением к городу
    fun moveCameraToRoute(latLngAdrFrom: LatLng, trackCoords: List<LatLng>) {
        // With a track, the bounds are centred on the pickup point by buildPathBounds, and the
        // animation lasts the predlag route duration (750 ms). Without one, the camera moves to
        // the pickup point in 600 ms and then starts the slow zoomToCity ease.
        mapView.getMapAsync { mapboxMap: MapboxMap ->
            if (trackCoords.isNotEmpty()) {
                mapboxMap.animateCamera(
                    CameraUpdateFactory.newLatLngBounds(
                        buildPathBounds(latLngAdrFrom, trackCoords),
                        getMapPadding().left.toInt(), getMapTopPadding(),
                        getMapPadding().right.toInt(), getMapBottomPadding2()),
                    predlagAnimator.getRouteDuration().toInt())
            } else {
                moveCameraTo(mapboxMap, latLngAdrFrom, object : MapboxMap.CancelableCallback {
                    override fun onFinish() {
                        zoomToCity()
                    }

                    override fun onCancel() {}
                }, 600)
            }
        }
    }

    /**
     * Both values add the amounts from setBottomPadding and setTopPadding, unconverted, to the dp
     * padding after it has been converted to pixels.
     */
    fun getMapBottomPadding2() = getMapPadding().bottom.toInt() + bottomPadding
    fun getMapTopPadding() = getMapPadding().top.toInt() + topPadding

    /**
     * Takes effect only on the next camera call; nothing is moved here.
     */
    fun setBottomPadding(bottomPadding: Int) {
        this.bottomPadding = bottomPadding
    }

    fun setTopPadding(topPadding: Int) {
        this.topPadding = topPadding
    }


    /**
     * One frame of vehicle-marker motion. It reposts itself every initialDelay (10 ms) and stops
     * only when its list no longer equals currentAutos or the map or helper is destroyed.
     * updateAutos swaps autoInfoList and autoZoomState on the live instance, so one runnable
     * normally serves all updates.
     */
    inner class AnimationAutosRunnable(var autoInfoList: List<AutoInfo>, var autoZoomState: AutoZoomState) : Runnable {
        override fun run() {
            if (currentAutos != autoInfoList || mapView.isDestroyed || destroyed) return

            val autoPoints = ArrayList<Feature>()

            for (autoInfo in autoInfoList) {
                // Vehicles with no stored marker data are skipped for this frame.
                val pos = markerDataById[autoInfo.idx] ?: continue
                val now = System.currentTimeMillis()
                // Time since the previous frame is clamped to 1..100 ms, so a frame that comes
                // late after a pause moves the marker by at most 100 ms worth.
                val scalingTime = Math.max(1L, Math.min(100L, now - pos.time))
                // The gap to the reported position is scaled by coordScale into a per-millisecond
                // velocity and blended into the old velocity with weight smoothing (0.03).
                // Example: a 0.001° gap from rest gives 0.001 × 8.333e-5 × 0.03 ≈ 2.5e-9 °/ms, so
                // a 10 ms frame moves about 2.5e-8°; the velocity builds up over later frames
                // while the gap remains.
                val diffLat = (autoInfo.coord.lat - pos.position.latitude) * coordScale
                val diffLon = (autoInfo.coord.lon - pos.position.longitude) * coordScale

                val latSpeed = pos.speedLat * (1 - smoothing) + diffLat * smoothing
                val lonSpeed = pos.speedLon * (1 - smoothing) + diffLon * smoothing
                val newLat = pos.position.latitude + latSpeed * scalingTime
                val newLon = pos.position.longitude + lonSpeed * scalingTime
                val newMarkerPos = LatLng(newLat, newLon)
                // The heading turns at most rotationSpeed degrees per frame toward the bearing
                // from the shown marker position to the reported coordinate.
                val rotateDirection = computeBearing(pos.rotate, pos.position.toMapboxPoint(), autoInfo.coord.toGeoPoint(), rotationSpeed)

                // The entry is replaced, not changed in place, because every MarkerAutoData field
                // except positionTime is read-only; positionTime is carried over unchanged.
                markerDataById[autoInfo.idx] = MarkerAutoData(
                    newMarkerPos,
                    rotateDirection,
                    now,
                    latSpeed.toFloat(),
                    lonSpeed.toFloat(),
                    pos.positionTime
                )

                // The heading travels to the map layer in the feature's azimuth property.
                val rotateJson = JsonObject()
                rotateJson.addProperty("azimuth", rotateDirection)

                autoPoints.add(Feature.fromGeometry(
                    com.mapbox.geojson.Point.fromLngLat(newLon, newLat),
                    rotateJson
                ))
            }
            // All moving markers are sent in one call per frame, together with the zoom state.
            sourceManager.setAutoZoomFeatures(autoPoints, autoZoomState)
            mapView.postDelayed(this, initialDelay)
        }

    }

    /**
     * Returns the next heading in degrees within [-180, 180]. A new target is taken only when the
     * marker is more than minRotateDistance (10 m) from its reported position; otherwise the
     * target is the current heading and nothing turns. Within rotationSpeed of the target, the
     * heading snaps to it; otherwise it steps one rotationSpeed in the chosen direction and wraps.
     * Example: current 170 and target -170 give RIGHT, so the heading goes 171 … 180, then 181
     * wraps to -179, and it reaches -170 after 20 frames.
     */
    private fun computeBearing(
        currentBearing: Float,
        from: com.mapbox.geojson.Point,
        to: com.mapbox.geojson.Point,
        rotationSpeed: Float
    ): Float {
        var direction = DirectionRotation.LEFT
        var normalized = currentBearing
        if (TurfMeasurement.distance(from, to, TurfConstants.UNIT_METERS) > minRotateDistance) {
            normalized = TurfMeasurement.bearing(from, to).toFloat()
            direction = chooseRotationDirection(normalized, currentBearing)
        }
        if (!(currentBearing > normalized - rotationSpeed && currentBearing < normalized + rotationSpeed)) {
            normalized = currentBearing +   if (direction == DirectionRotation.RIGHT) rotationSpeed   else -rotationSpeed
            if (normalized > 180) normalized -= 360
            if (normalized < -180) normalized += 360
        }
        return normalized
    }

    /**
     * RIGHT means raising the heading. When both angles share a sign, a direct comparison decides.
     * With opposite signs or a zero, the sums decide whether passing through ±180 is shorter.
     * Example: target 90 and current -30 give 90 + 30 = 120 < 180, so RIGHT; target -90 and
     * current 120 give 90 + 120 = 210 > 180, so RIGHT through 180.
     */
    private fun chooseRotationDirection(target: Float, current: Float): DirectionRotation {
        var rotateDirection = DirectionRotation.LEFT
        if (target < 0 && current < 0 || target > 0 && current > 0) {
            //Оба направления одного знака
            if (target > current) rotateDirection = DirectionRotation.RIGHT
        } else {
            if (target < current) {
                if (abs(target) + current > 180) rotateDirection = DirectionRotation.RIGHT
            } else {
                if (target + abs(current) < 180) rotateDirection = DirectionRotation.RIGHT
            }
        }
        return rotateDirection
    }


    /**
     * Hands an empty list to the live runnable, whose next frames then send no vehicle features;
     * stored marker data is kept.
     */
    private fun resetAutoMarkers() = updateAutos(emptyList(), AutoZoomDefault)

    /**
     * Sets the flag that frames and posted updates check, and cancels the order-path future
     * directly.
     */
    fun destroy() {
        destroyed = true
        orderPathAnimator.stopAnimation()
    }

    /**
     * Stops both predlag futures, empties every map source and the recent marker positions,
     * empties the vehicle list and clears the map padding.
     */
    fun reset() {
        predlagAnimator.stopAll()
        sourceManager.clear()
        recentLatLngs = emptyList()
        resetAutoMarkers()
        mapView.getMapAsync { map: MapboxMap ->
            map.setPadding(0, 0, 0, 0)
        }
    }

    /**
     * Jumps without animation to the district bounds with zero padding.
     */
    fun moveToDistricts() {
        mapView.getMapAsync { map: MapboxMap ->
            val cameraPosition = MapUtils.newLatLngBounds(getDistrictBounds(), 0)
            map.moveCamera(cameraPosition)
        }
    }

    // ************* А Д Р Е С А *************
    private var cameraListener: OnMapCameraUpdate? = null
    /**
     * The polyline drawn by drawRoute; it is kept so the next call can remove it and refreshCamera
     * can include its points.
     */
    private var routePolyline: Polyline? = null
    /**
     * Builds a two-point LineString feature, used for the lines joining addresses and route ends.
     */
    private fun buildLineFeature(one: com.mapbox.geojson.Point, two: com.mapbox.geojson.Point): Feature =
            Feature.fromGeometry(LineString.fromLngLats(listOf(one, two)))

    /**
     * Replaces the content of the compound-address layer with one straight line between the two
     * points.
     */
    fun showConnectionLine(first: com.mapbox.geojson.Point, second: com.mapbox.geojson.Point) {
        val feature = buildLineFeature(first, second)
        sourceManager.setCompoundAdrFeatures(listOf(feature))
    }

    /**
     * Also makes point the only address refreshCamera will fit, but does not refresh the camera
     * itself.
     */
    fun showSingleAddress(point: com.mapbox.geojson.Point, iconColor: Int?) {
        addressPoints = listOf(point)
        sourceManager.setArrivingIcon(iconColor)
        sourceManager.showArrivingPoint(point)
    }

    /**
     * With three or more addresses and a non-empty route, each intermediate address is replaced by
     * the route vertex nearest to it in metres, while the first and last addresses stay. Otherwise
     * the converted addresses are returned unchanged. Example: addresses A, B, C and a route whose
     * vertex R is closest to B yield A, R, C.
     */
    fun findNearestPoints(addresses: List<Address>, coords: List<LatLng>?): List<com.mapbox.geojson.Point> {
        val selectedPoints = addressesToPoints(addresses)
        if (selectedPoints.size > 2 && !coords.isNullOrEmpty()) {
            // Изменить точки для промежуточных адресов - заменить их точками маршрута
            val newPoints = ArrayList<com.mapbox.geojson.Point>()
            for (selectedPoint:com.mapbox.geojson.Point in selectedPoints) {
                // First and last are recognised by identity, not by equality.
                if (selectedPoint === selectedPoints.first() || selectedPoint === selectedPoints.last()) {
                    newPoints.add(selectedPoint)
                } else{
                    var closestRoutePoint = coords.first().toMapboxPoint()
                    var dist = 0.0
                    for (latLng in coords) {
                        val routePoint = latLng.toMapboxPoint()
                        val distToSelPoint = TurfMeasurement.distance(selectedPoint, routePoint, TurfConstants.UNIT_METERS)
                        // The first route vertex always seeds dist, since the starting 0.0 would
                        // never be beaten; later vertices win only when strictly closer.
                        if (distToSelPoint < dist || latLng === coords.first()) {
                            dist = distToSelPoint
                            closestRoutePoint = routePoint
                        }
                    }
                    newPoints.add(closestRoutePoint)
                }
            }
            return newPoints
        }
        return selectedPoints
    }

    /**
     * Addresses whose toPoint returns null are dropped, so the result can be shorter than the
     * input and indices need not match.
     */
    private fun addressesToPoints(addresses: List<Address>): List<com.mapbox.geojson.Point> {
        val selectedPoints = ArrayList<com.mapbox.geojson.Point>()
        for (address in addresses) {
            val pt = address.toPoint()
            pt ?: continue
            selectedPoints.add(pt.toGeoPoint())
        }
        return selectedPoints
    }

    /**
     * Address points last set through setAddressPoints or showSingleAddress; refreshCamera fits
     * them, and setAddressPoints compares new lists against them.
     */
    private var addressPoints: List<com.mapbox.geojson.Point> = ArrayList()
    /**
     * Also serves as the start delay of the order-path animation.
     */
    private val addressDelay = 500L
    /**
     * Extra amounts that getMapBottomPadding2 and getMapTopPadding add to the converted paddings.
     */
    private var bottomPadding = 0
    private var topPadding = 0

    /**
     * Returns false and does nothing when forceRedraw is false and the list equals the stored one.
     * Otherwise it stores the list, draws it after addressDelay through AddAddressMarkerRunnable
     * and starts a camera refit at once from the new list.
     */
    fun setAddressPoints(addressPointList: List<com.mapbox.geojson.Point>, forceRedraw: Boolean = true): Boolean {
        if (!forceRedraw && addressPoints == addressPointList) {
            return false
        }
        addressPoints = addressPointList
        mapView.postDelayed(AddAddressMarkerRunnable(addressPointList), addressDelay)
        refreshCamera()
        return true //было отличие от предыдущей версии => надо обновить точки
    }

    /**
     * Adds a further 60 dp, converted to pixels, on every side beyond the usual paddings; the
     * update is only built here, not applied.
     */
    fun buildBoundsCamera(bounds: LatLngBounds): CameraUpdate {
        val minPad = Session.getInstance().dpToPx(60f)
        return CameraUpdateFactory.newLatLngBounds(
            bounds,
            getMapPadding().left.toInt()+minPad, getMapTopPadding()+minPad,
            getMapPadding().right.toInt()+minPad, getMapBottomPadding2()+minPad)
    }

    /**
     * Eases to zoom 13.5 over 50000 ms, a very slow drift.
     */
    fun zoomToCity() {
        mapView.getMapAsync {mapboxMap ->
            mapboxMap.easeCamera(CameraUpdateFactory.zoomTo(13.5), 50000)
        }
    }

    /**
     * Collects recent marker positions, the drawn route polyline, the address points and the
     * order-path vertices. With no points it falls back to the district bounds, one point is
     * centred at zoom 16, and two or more are fitted into bounds inside the paddings. A duration
     * of 0 or less moves the camera at once.
     */
    fun refreshCamera(duration: Int = 600) {
        mapView.getMapAsync { mapboxMap: MapboxMap ->
            val points = ArrayList<LatLng>()
            if (recentLatLngs.size > 0) points.addAll(recentLatLngs)
            if (routePolyline != null) points.addAll(routePolyline!!.points)
            for (addressPoint in addressPoints) {
                points.add(LatLng(addressPoint.latitude(), addressPoint.longitude()))
            }
            points.addAll(orderPathAnimator.getLatLngs())
            val cameraPosition = if (points.isEmpty()) {
                MapUtils.newLatLngBounds(getDistrictBounds(), 0)
            } else if (points.size == 1) {
                CameraUpdateFactory.newLatLngZoom(points[0], 16.0)
            } else {
                val boundsBuilder = LatLngBounds.Builder()
                for (pt in points) boundsBuilder.include(pt)
                CameraUpdateFactory.newLatLngBounds(
                    boundsBuilder.build(),
                    getMapPadding().left.toInt(), getMapTopPadding(),
                    getMapPadding().right.toInt(), getMapBottomPadding2())
            }
            if (duration > 0) {
                mapboxMap.animateCamera(cameraPosition, duration)
            } else {
                mapboxMap.moveCamera(cameraPosition)
            }
        }
    }

    /**
     * The vehicle list last accepted by updateAutos; the animation runnable runs only while its
     * own list equals this one.
     */
    private var currentAutos = listOf<AutoInfo>()

    /**
     * Drops marker data for each stored id that no incoming vehicle with a coord matches. With
     * skipGotoAll, all marker data is cleared, so updateAutos recreates markers at their reported
     * coords and they jump instead of gliding. Entries that updateMarkerPosition stored under a
     * stateCode key live in the same map and are dropped here too, unless some vehicle idx equals
     * that code.
     */
    fun setNearestAutos(nearestAutos: List<AutoInfo>, autoZoomState: AutoZoomState = AutoZoomDefault, skipGotoAll: Boolean = false) {
        val staleMarkers = ArrayList(markerDataById.toList())
        // Маркеры, которых нет среди новых автомобилей, устарели
        for (autoInfo in nearestAutos) {
            // Loops over a copy because matched entries are removed from staleMarkers inside the
            // loop.
            for (marker in ArrayList(staleMarkers)) {
                if (autoInfo.idx == marker.first) {
                    // Этот маркер обновился, не надо очищать
                    if (autoInfo.coord != null) staleMarkers.remove(marker)
                    break
                }
            }
        }
        for (oldMarker in staleMarkers) {
            markerDataById.remove(oldMarker.first)
        }
        if (skipGotoAll) {
            markerDataById.clear()
        }
        updateAutos(nearestAutos, autoZoomState)
    }

    private var animationRunnable: AnimationAutosRunnable? = null

    private var lastCoord: Point? = null
    /**
     * Shows only the selected vehicle, with AutoZoomBig, and asks the camera listener to follow
     * it; a null or unchanged coord is ignored. A jump of more than 1000 m clears marker data so
     * the marker appears at once. After such a jump, or on the first selection, the camera takes
     * 1000 ms; small moves take 20000 ms, so the camera drifts along. Example: 1500 m from the
     * last coord gives skipGotoAll true and 1000 ms.
     */
    fun onAutoSelected(auto: AutoInfo?) {
        val coord = auto?.coord
        if (lastCoord == coord || coord == null) return
        // With no previous coord the distance defaults to 0.0, so skipGotoAll is false.
        val skipGotoAll = (lastCoord?.let { TurfMeasurement.distance(coord.toGeoPoint(), it.toGeoPoint(), TurfConstants.UNIT_METERS) } ?: 0.0) > 1000
        // auto is non-null here, because its coord passed the null check above.
        setNearestAutos(listOf(auto!!), AutoZoomBig, skipGotoAll)
        val gotoDuration = if (lastCoord == null || skipGotoAll) 1000 else 20000
        cameraListener?.onMapCameraUpdate(coord, gotoDuration, false)
        lastCoord = coord
    }

    /**
     * Makes the next selection count as the first: it is never skipped as unchanged, and its
     * camera move lasts 1000 ms.
     */
    fun resetLastCoord() {
        lastCoord = null
    }

    /**
     * RIGHT steps the heading up by rotationSpeed, and LEFT steps it down.
     */
    private enum class DirectionRotation { LEFT, RIGHT }

    // ******************* АВТОМОБИЛИ ***************************
    private fun updateAutos(autoInfos: List<AutoInfo>, zoomState: AutoZoomState) {
        // An equal list is ignored. New vehicles with a coord get marker data at that coord and
        // their azimuth, with zero speed. Existing entries keep their animated position, so those
        // markers glide on. The runnable is created and posted once; after that only its list and
        // zoom state are replaced, which keeps it equal to currentAutos.
        if (currentAutos == autoInfos) return
        currentAutos = autoInfos

        for (autoInfo in autoInfos) {
            if (markerDataById[autoInfo.idx] == null && autoInfo.coord != null) {
                val latLng = LatLng(autoInfo.coord.lat, autoInfo.coord.lon)
                markerDataById[autoInfo.idx] = MarkerAutoData(latLng, autoInfo.azimuth.toFloat(), System.currentTimeMillis(), 0f, 0f, System.currentTimeMillis())
            }
        }

        if (animationRunnable == null) {
            val runnable = AnimationAutosRunnable(autoInfos, zoomState)
            animationRunnable = runnable
            mapView.postDelayed(runnable, initialDelay)
        } else {
            animationRunnable?.autoInfoList = autoInfos
            animationRunnable?.autoZoomState = zoomState
        }
    }

    /**
     * Rebuilds recentLatLngs, the positions refreshCamera fits, and a null position empties it.
     * Otherwise the new position is always included. If recent positions already exist and marker
     * data is stored under stateCode, the stored position is put before the new one when that data
     * was refreshed within staleMarkerTimeout. Older data is reset to the new position with zero
     * speed, and its old point is left out. Example: data refreshed 5 s ago yields [old, new],
     * while data from 40 s ago yields [new].
     */
    fun updateMarkerPosition(position: LatLng?, stateCode: Int) {
        val newPoints = ArrayList<LatLng>()
        if (position != null) {
            if (recentLatLngs.isNotEmpty()) {
                val oldStateCode = markerDataById[stateCode]
                if (oldStateCode != null) {
                    if (System.currentTimeMillis() - oldStateCode.positionTime > staleMarkerTimeout) {
                        markerDataById[stateCode] = MarkerAutoData(position, oldStateCode.rotate, System.currentTimeMillis(), 0f, 0f, System.currentTimeMillis())
                    } else {
                        // Changing positionTime in place marks the entry as fresh but leaves its
                        // animated position and speed untouched.
                        oldStateCode.positionTime = System.currentTimeMillis()
                        newPoints.add(oldStateCode.position)
                    }
                }
            }
            newPoints.add(position)
        }
        recentLatLngs = newPoints


    }

    // Последние позиции маркера
    private var recentLatLngs: List<LatLng> = ArrayList()

    /**
     * Always removes the previous polyline first, so a null or empty list just clears the route.
     * Otherwise it adds a new polyline of lineWidth in the app's black colour and keeps it for
     * refreshCamera. It does not move the camera.
     */
    fun drawRoute(latLngs: List<LatLng>?)  {
        mapView.getMapAsync { mapboxMap: MapboxMap ->
            if (routePolyline != null) {
                mapboxMap.removePolyline(routePolyline!!)
                routePolyline = null
            }
            if (latLngs.isNullOrEmpty()) return@getMapAsync

            val options = PolylineOptions()
            options.addAll(latLngs)
            options.width(lineWidth)
            options.color(ContextCompat.getColor(mapView.context, R.color.app_black))
            routePolyline = mapboxMap.addPolyline(options)
        }
    }

    private val minRotateDistance = 10 //дистанция (м), меньше которой азимут не меняется
    private val orderPathAnimator = FeatureAnimateOrderPath()
    private val predlagAnimator = FeaturePredlagAuto()

    private val iconProvider = MapIconProvider(mapView.context)
    private val sourceManager = MapSourceManager(mapView, iconProvider)

    /**
     * Degrees the vehicle heading may turn in one animation frame.
     */
    private val rotationSpeed = 1f
    /**
     * Used both as the delay before the first vehicle frame and as the gap between frames.
     */
    private var initialDelay = 10L // мс
    /**
     * Weight of the new velocity sample in the blend of marker velocity; the old velocity keeps 1
     * - smoothing.
     */
    private var smoothing = 0.03
    /**
     * Multiplier that turns a coordinate gap in degrees into a per-millisecond velocity.
     */
    private var coordScale = 8.333333e-05f
    /**
     * Empty line and multipoint features are built once, on first use, and reused to blank
     * sources.
     */
    private val lineFeatureLazy = lazy {
        Feature.fromGeometry(
            LineString.fromLngLats(
                emptyList()
            )
        )
    }
    private val multiPointFeatureLazy = lazy {
        Feature.fromGeometry(
            MultiPoint.fromLngLats(
                emptyList()
            )
        )
    }
    private fun getEmptyMultiPointFeature() = multiPointFeatureLazy.value
    private fun getEmptyLineFeature() = lineFeatureLazy.value
    private val staleMarkerTimeout = 30 * 1000 //30 sec
    private val markerDataById = HashMap<Int, MarkerAutoData>()
    /**
     * Set once by destroy and never cleared; frames and posted map updates check it before
     * touching the map.
     */
    private var destroyed = false
    /**
     * A route vertex with its cumulative distance from the start in metres and that distance as a
     * fraction of the whole route; the animators treat the fraction as the time point at which the
     * growing line reaches the vertex.
     */
    inner class LatLngOrderPath(val latLng: LatLng, val percent: Float, val distance: Float)
    /**
     * Animated state of one marker: shown position, heading in degrees, time of the last frame,
     * velocity per axis in degrees per millisecond, and positionTime, the time
     * updateMarkerPosition last refreshed it.
     */
    inner class MarkerAutoData(
        val position: LatLng,
        val rotate: Float,
        val time: Long,
        val speedLat: Float,
        val speedLon: Float,
        var positionTime: Long)

    // Анимация линии маршрута предложенного автомобиля
    private inner class FeaturePredlagAuto {
        /**
         * Loops two phases on its own two-thread executor while currentCoords equals the list it
         * started with. First, the line grows from start to end over 750 ms, with an end marker.
         * Then the whole line fades from opaque to a 0.2 alpha floor over 1500 ms, and growth
         * starts again on a freshly resolved source name. Frames run on executor threads and reach
         * the map only through mapView.post.
         */
        private var routeFuture: ScheduledFuture<*>? = null
        private var pathFuture: ScheduledFuture<*>? = null
        private val orderPaths = ArrayList<LatLngOrderPath>()
        private var routeStartTime: Long = 0
        private var pathStartTime: Long = 0
        private val routeDuration = 750L
        private val routeFrameRate = 45
        private val pathDuration = 1500L
        private val pathFrameRate = 90L
        private val executor: ScheduledExecutorService = Executors.newScheduledThreadPool(2)
        private var currentCoords : List<LatLng> = ArrayList()
        fun getRouteDuration() = routeDuration

        /**
         * Appends one LatLngOrderPath per vertex to orderPaths, so the list must start empty;
         * startPredlagAnimation clears it. Example: segments of 300 m and 100 m give fractions 0,
         * 0.75 and 1.
         */
        private fun buildSegmentPaths(latLngList: List<LatLng>) {
            if (latLngList.isEmpty()) return
            orderPaths.add(LatLngOrderPath(latLngList.first(), 0f, 0f))
            var segmentStart = 0f
            val total = computeTotalDistance(latLngList)
            for (i in 0..(latLngList.size - 2)) {
                val len = TurfMeasurement.distance(latLngList[i].toMapboxPoint(), latLngList[i + 1].toMapboxPoint(), TurfConstants.UNIT_METERS).toFloat()
                segmentStart += len
                orderPaths.add(LatLngOrderPath(latLngList[i + 1], segmentStart / total, segmentStart))
            }
        }

        /**
         * Sums segment lengths in metres; fewer than two points give 0.
         */
        private fun computeTotalDistance(latLngList: List<LatLng>): Float {
            var total = 0f
            for (i in 0..(latLngList.size - 2)) {
                total += TurfMeasurement.distance(latLngList[i].toMapboxPoint(), latLngList[i + 1].toMapboxPoint(), TurfConstants.UNIT_METERS).toFloat()
            }
            return total
        }

        /**
         * Starts the fade phase, replacing any earlier fade future, with frames from now on every
         * 1500 / 90 = 16 ms (integer division).
         */
        private fun startRouteAnimation(latLngList: List<LatLng>, sourceName: String) {
            cancelPathFuture()
            pathFuture = executor.scheduleAtFixedRate(
                { animateSourcePath(latLngList, sourceName) },
                0,
                pathDuration / pathFrameRate,
                TimeUnit.MILLISECONDS
            )
        }

        /**
         * One fade frame: draws the whole route on sourceName with alpha 1 minus the elapsed share
         * of 1500 ms, but never below 0.2. Example: 600 ms in gives alpha 0.6, and 1400 ms gives
         * 0.2. When time is up, it cancels itself and restarts growth on the resolved source name.
         * A changed currentCoords or a destroyed map also cancels it.
         */
        private fun animateSourcePath(latLngList: List<LatLng>, sourceName: String) {
            // Линия с исчезновением
            if (latLngList != currentCoords) {
                cancelPathFuture()
                return
            }
            if (mapView.isDestroyed || destroyed) {
                cancelPathFuture()
                return
            }
            if (pathStartTime == 0L) pathStartTime = System.currentTimeMillis()
            val timePercent = (System.currentTimeMillis() - pathStartTime).toFloat()/ pathDuration
            val targetPoints = ArrayList<com.mapbox.geojson.Point>()
            for (latLng in latLngList) targetPoints.add(latLng.toMapboxPoint())
            val alpha = Math.max(1- timePercent.toDouble(), 0.2)
            mapView.post {
                if (destroyed) return@post
                sourceManager.updateRouteLine(sourceName, targetPoints, alpha.toFloat()) }
            val isAnimEnded = timePercent >= 1
            if (isAnimEnded) {
                cancelPathFuture()
                // routeStartTime is zeroed so the next growth phase restarts its clock and reposts
                // the end marker.
                routeStartTime = 0L
                val resolved = sourceManager.resolveSourceName(sourceName)
                startPredlagAnimation(latLngList, resolved) // опять анимируем маркер
            }
        }

        private fun cancelPathFuture() {
            pathFuture?.cancel(true)
        }

        /**
         * One growth frame. The first frame starts the clock and posts the end marker, and the
         * segment table is built on first need. For elapsed fraction t, it finds the segment whose
         * fractions enclose t, takes all vertices before it and adds a point that far along the
         * segment. Example: with fractions 0, 0.75, 1 and a 300 m first segment, t = 0.5 gives the
         * first vertex plus a point 200 m along. At t of exactly 0 no segment matches, so the line
         * is empty.
         */
        private fun animatePredlagPath(latLngList: List<LatLng>, sourceName: String) {
            if (latLngList != currentCoords) {
                cancelRouteFuture()
                return
            }
            if (mapView.isDestroyed || destroyed) {
                cancelRouteFuture()
                return
            }
            if (routeStartTime == 0L) {
                // Эта часть выполняется единожды
                routeStartTime = System.currentTimeMillis()
                updatePredlagRouteStart(latLngList)
            }
            if (orderPaths.isEmpty()) buildSegmentPaths(latLngList)

            try {
                val timePercent = (System.currentTimeMillis() - routeStartTime).toFloat()/ routeDuration
                val xyArray = ArrayList<com.mapbox.geojson.Point>()
                val isAnimEnded = timePercent > 1

                // Past the end, the source resolved from sourceName is cleared with an empty line
                // and the fade phase begins; since t > 1, this frame also cancels the growth
                // future below.
                if (isAnimEnded) {
                    pathStartTime = 0L
                    mapView.post {
                        if (destroyed) return@post
                            sourceManager.updateRouteLine(sourceManager.resolveSourceName(sourceName), ArrayList(), 1f) }
                    startRouteAnimation(latLngList, sourceName)
                } else {
                    for (i in 0..orderPaths.size - 2) {
                        val sectionPath = orderPaths[i]
                        val nextSectionPath = orderPaths[i + 1]
                        if (timePercent > sectionPath.percent && timePercent <= nextSectionPath.percent) {
                            // Заполнить все точки до текущего сегмента
                            for (latLng in latLngList.subList(0, orderPaths.indexOf(sectionPath) + 1)) {
                                xyArray.add(latLng.toMapboxPoint()) }
                            // Добавить точку внутри текущего сегмента
                            val sectionStart = sectionPath.latLng.toMapboxPoint()
                            val nextSectionStart = nextSectionPath.latLng.toMapboxPoint()
                            val routeSectionLength = nextSectionPath.distance - sectionPath.distance
                            val neededLength =
                                routeSectionLength * ((timePercent - sectionPath.percent) / (nextSectionPath.percent - sectionPath.percent))
                            val bearing = TurfMeasurement.bearing(sectionStart, nextSectionStart)
                            val targetPoint = TurfMeasurement.destination(
                                sectionStart, neededLength.toDouble(),
                                bearing, TurfConstants.UNIT_METERS
                            )
                            xyArray.add(targetPoint)
                            break
                        }
                    }
                }

                if (timePercent <= 1) {
                    val featurePath = Feature.fromGeometry(
                        LineString.fromLngLats(xyArray)
                    )
                    mapView.post {
                        if (destroyed) return@post
                        sourceManager.setFeatureForSource(featurePath, sourceName)
                    }
                } else {
                    cancelRouteFuture()
                }

            } catch (e: IndexOutOfBoundsException) { }

        }

        private fun cancelRouteFuture() {
            routeFuture?.cancel(true)
        }

        /**
         * Emptying currentCoords also makes any frame already under way cancel its own future, on
         * top of the two cancels here.
         */
        fun stopAll() {
            currentCoords = emptyList()
            cancelRouteFuture()
            cancelPathFuture()
        }

        /**
         * Posts a multipoint at the route's last vertex, with azimuth 0, to the route feature
         * layer; an empty list posts an empty multipoint.
         */
        private fun updatePredlagRouteStart(latLngList: List<LatLng>) {
            val glassLineCoords = ArrayList<com.mapbox.geojson.Point>()
            if (!latLngList.isEmpty()) glassLineCoords.add(latLngList.last().toMapboxPoint())
            val glassProperties = JsonObject()
            glassProperties.addProperty("azimuth", 0)
            val glassEndPoint = Feature.fromGeometry(
                MultiPoint.fromLngLats(glassLineCoords),
                glassProperties
            )
            mapView.post {
                if (destroyed) return@post
                    sourceManager.setRouteFeature(glassEndPoint) }
        }

        /**
         * An empty list blanks every protected source and the end marker, and stores the empty
         * list, which stops running frames. An equal list changes nothing. A new list resets the
         * growth clock, cancels the fade, blanks the resolved source and starts growth on it.
         */
        fun updateRoute(coords: List<LatLng>) {
            if (coords.isEmpty()) {
                currentCoords = coords
                for (sourceName in MapSourceManager.protectedSourceIds) {
                    val emptyFeature = getEmptyLineFeature()
                    sourceManager.setFeatureForSource(emptyFeature, sourceName)
                }
                val glassLine : Feature = getEmptyMultiPointFeature()
                sourceManager.setRouteFeature(glassLine)
                return
            }
            if (coords == currentCoords) return
            currentCoords = coords
            routeStartTime = 0L
            val resolved = sourceManager.resolveSourceName(null)
            cancelPathFuture()
            val emptyFeature = getEmptyLineFeature()
            sourceManager.setFeatureForSource(emptyFeature, sourceManager.resolveSourceName(resolved))
            startPredlagAnimation(currentCoords, resolved)
        }
        // Может выполняться несколько раз
        private fun startPredlagAnimation(latLngList: List<LatLng>, sourceName: String) {
            // Restarts growth: it cancels the old growth future and clears the segment table so
            // the next frame rebuilds it. Frames start at once and repeat every 750 / 45 = 16 ms.
            // Callers must reset routeStartTime beforehand, since this does not.
            cancelRouteFuture()
            orderPaths.clear()
            routeFuture = executor.scheduleAtFixedRate(
                { animatePredlagPath(latLngList, sourceName) },
                0,
                routeDuration / routeFrameRate,
                TimeUnit.MILLISECONDS
            )
        }
    }

    // Анимация линии маршрута заказа
    private inner class FeatureAnimateOrderPath {
        /**
         * Draws the order route once for each new route. After addressDelay, the line grows from
         * start to end over 1500 ms on its single-thread executor; then it is drawn whole and the
         * future stops. During growth only the line from the first address to the route start is
         * shown, and at the end the line from the last address to the route end is added. Its
         * latLngs also feed refreshCamera through getLatLngs.
         */
        private var animationFuture: ScheduledFuture<*>? = null
        private val orderPaths = ArrayList<LatLngOrderPath>()
        private var latLngs: List<LatLng> = ArrayList()
        private var pointCoords: List<com.mapbox.geojson.Point> = ArrayList()
        private var startTime: Long = 0
        private val duration = 1500L
        private val frameRate = 90
        private val executor: ScheduledExecutorService = Executors.newScheduledThreadPool(1)

        fun getLatLngs() = latLngs

        private fun buildOrderPaths() {
            if (latLngs.isEmpty()) return
            orderPaths.add(LatLngOrderPath(latLngs.first(), 0f, 0f))
            var segmentStart = 0f
            val total = computeTotalDistance()
            for (i in 0..(latLngs.size - 2)) {
                val len = TurfMeasurement.distance(latLngs[i].toMapboxPoint(), latLngs[i + 1].toMapboxPoint(), TurfConstants.UNIT_METERS).toFloat()
                segmentStart += len
                orderPaths.add(LatLngOrderPath(latLngs[i + 1], segmentStart / total, segmentStart))
            }

        }

        /**
         * Connecting lines are drawn only when there are at least two addresses whose first and
         * last coordinates differ and the route is non-empty; otherwise the posted empty list
         * clears that layer. removeLines leaves out the last-address line.
         */
        private fun postEndpointLines(removeLines: Boolean) {
            val features = ArrayList<Feature>()
            if (pointCoords.size > 1 && !latLngs.isEmpty()) {
                if (pointCoords.first().coordinates() != pointCoords.last().coordinates()) {
                    // Соединяющие линии между адресами и концами маршрута
                    features.add(buildLineFeature(pointCoords.first(), latLngs.first().toMapboxPoint()))
                    if (!removeLines) features.add(buildLineFeature(pointCoords.last(), latLngs.last().toMapboxPoint()))
                }
            }
            mapView.post {
                if (destroyed) return@post
                sourceManager.setCompoundAdrFeatures(features)
            }
        }

        private fun computeTotalDistance(): Float {
            var total = 0f
            for (i in 0..(latLngs.size - 2)) {
                total += TurfMeasurement.distance(latLngs[i].toMapboxPoint(), latLngs[i + 1].toMapboxPoint(), TurfConstants.UNIT_METERS).toFloat()
            }
            return total
        }

        /**
         * Uses the same growth interpolation as the predlag phase, but over 1500 ms. The first
         * frame starts the clock and posts the start-only connecting line. Building the segment
         * table also triggers refreshCamera on the main thread, so the camera fits the new route.
         * After the end, the full route and both connecting lines are posted and the future is
         * cancelled.
         */
        private fun animateFrame() {
            if (mapView.isDestroyed || destroyed) {
                cancelAnimation()
                return
            }
            if (startTime == 0L) {
                // Эта часть выполняется единожды
                startTime = System.currentTimeMillis()
                postEndpointLines(removeLines = true)
            }

            if (orderPaths.isEmpty()) {
                buildOrderPaths()
                mapView.post {
                    if (destroyed) return@post
                    refreshCamera()
                }
            }

            try {
                val timePercent = (System.currentTimeMillis() - startTime).toFloat()/ duration
                val orderRoutePoints = ArrayList<com.mapbox.geojson.Point>()
                if (timePercent > 1) { // Конец анимации рисовки маршрута
                    for (latLng in latLngs) orderRoutePoints.add(latLng.toMapboxPoint())
                    postEndpointLines(removeLines = false)
                } else {
                    for (i in 0..orderPaths.size - 2) {
                        val sectionPath = orderPaths[i]
                        val nextSectionPath = orderPaths[i + 1]

                        if (timePercent > sectionPath.percent && timePercent <= nextSectionPath.percent) {
                            // Заполнить все точки до текущего сегмента
                            for (latLng in latLngs.subList(0, orderPaths.indexOf(sectionPath) + 1)) {
                                orderRoutePoints.add(latLng.toMapboxPoint())
                            }

                            // Добавить точку внутри текущего сегмента
                            val sectionStart = sectionPath.latLng.toMapboxPoint()
                            val nextSectionStart = nextSectionPath.latLng.toMapboxPoint()
                            val routeSectionLength = nextSectionPath.distance - sectionPath.distance
                            val neededLength = routeSectionLength * ((timePercent - sectionPath.percent) / (nextSectionPath.percent - sectionPath.percent))
                            val bearing = TurfMeasurement.bearing(sectionStart, nextSectionStart)

                            val targetPoint = TurfMeasurement.destination(
                                sectionStart, neededLength.toDouble(),
                                bearing, TurfConstants.UNIT_METERS
                            )
                            orderRoutePoints.add(targetPoint)
                            break
                        }
                    }
                }

                val featureCurrentTrack = Feature.fromGeometry(
                    LineString.fromLngLats(orderRoutePoints)
                )

                mapView.post {
                    if (destroyed) return@post
                    sourceManager.setPathFeature(featureCurrentTrack)
                }

                if (timePercent > 1) {
                    cancelAnimation()
                }
            } catch (e: IndexOutOfBoundsException) { }
        }

        private fun cancelAnimation() {
            animationFuture?.cancel(true)
        }

        // Может выполняться несколько раз
        private fun startAnimation(latLngList: List<LatLng>, points: List<com.mapbox.geojson.Point>) {
            // Stores the route and addresses, resets the clock and segment table, and replaces any
            // running future, so a new route cuts off an animation under way.
            latLngs = latLngList
            pointCoords = points
            startTime = 0L
            orderPaths.clear()
            cancelAnimation()
            animationFuture =
                executor.scheduleAtFixedRate({ animateFrame() }, addressDelay, duration / frameRate, TimeUnit.MILLISECONDS)
        }

        fun stopAnimation() {
            cancelAnimation()
        }

        /**
         * Returns true only when a new animation was started; a null or equal list returns false
         * and leaves the current drawing as it is.
         */
        fun animateIfChanged(latLngs: List<LatLng>?, addressPoints: List<com.mapbox.geojson.Point>): Boolean {
            if (latLngs == null) {
                return false
            }
            if (latLngs == this.latLngs) return false
            startAnimation(latLngs, addressPoints)
            return true
        }
    }

    fun animateRoute(latLngs: List<LatLng>?, addressPoints: List<com.mapbox.geojson.Point>) =
            orderPathAnimator.animateIfChanged(latLngs, addressPoints)

    fun setPredlagPath(coords: List<LatLng>) = predlagAnimator.updateRoute(coords)

    /**
     * Animates the camera over 1000 ms to fit the first and last addresses and every track point.
     * It draws the track as the path line and puts all addresses on the address layer directly,
     * leaving addressPoints unchanged, so refreshCamera does not see them. An empty addrList
     * throws on first(); the catch prints it, and nothing after that point runs.
     */
    fun showRoute(addrList: List<ShortAddressInfo>, trackCoords: List<Point> = emptyList()) {
            mapView.getMapAsync { map ->
                try {
                    val boundsBuilder = LatLngBounds.Builder()
                    //точки A и B
                    boundsBuilder.include(addrList.first().coord.toLatLng())
                    boundsBuilder.include(addrList.last().coord.toLatLng())

                    //маршрут "trackCoords"
                    val calcRoute = ArrayList<com.mapbox.geojson.Point>()
                    for (geolocPoint in trackCoords) {
                        boundsBuilder.include(geolocPoint.toLatLng())
                        calcRoute.add(com.mapbox.geojson.Point.fromLngLat(geolocPoint.lon, geolocPoint.lat))
                    }

                    val featureCalcRoute = Feature.fromGeometry(
                        LineString.fromLngLats(calcRoute)
                    )
                    sourceManager.setPathFeature(featureCalcRoute)

                    val lst = ArrayList<com.mapbox.geojson.Point>()
                    for (saInfo in addrList) {
                        val pt = com.mapbox.geojson.Point
                                .fromLngLat(saInfo.coord.lon, saInfo.coord.lat)
                        lst.add(pt)
                    }
                    sourceManager.setAddressPoints(lst)
                    val duration = 1000
                    map.animateCamera(
                        CameraUpdateFactory.newLatLngBounds(
                            boundsBuilder.build(),
                            getMapPadding().left.toInt(), getMapTopPadding(),
                            getMapPadding().right.toInt(), getMapBottomPadding2()),
                        duration)
                } catch (e: Exception) {
                    System.out.print(e)
                }
            }
    }

    /**
     * The listener is called only from onAutoSelected.
     */
    fun setCameraListener(cameraListener2: OnMapCameraUpdate) { cameraListener = cameraListener2 }

    /**
     * Kotlin runs initializers and init blocks in declaration order, so this block must stay after
     * every property above; placed earlier, reset would meet sourceManager and the animators still
     * null.
     */
    init {
        reset()
    }
}
