/*
 * Drives the map and the wait dialog while an order is in its trip phase. Each update enters
 * logOrderUpdate, which sets the progress label, gives the address coordinates to the map helper,
 * passes the update to onOrderInfo and may show the wait dialog. onOrderInfo either keeps this
 * screen and posts a camera move to the driver or first address, or asks the fragment to
 * re-resolve the progress state. All automatic camera moves go through onMapCameraUpdate, which
 * ignores them for 10 seconds after the user touched the map unless forced. Order data is read
 * fresh from the session's app state on each call.
 */
package lime.taxi.key.lib.ngui.orderprogress

import android.content.DialogInterface
import android.widget.TextView
import android.support.v7.app.AlertDialog
import com.mapbox.mapboxsdk.camera.CameraUpdate
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapboxMap
import lime.taxi.key.id52.R
import lime.taxi.key.lib.ngui.utils.toLatLng
import lime.taxi.key.lib.service.Session
import lime.taxi.key.lib.service.state.ProgressTripState
import lime.taxi.taxiclient.webAPIv2.ParamRespOrderInfo
import lime.taxi.taxiclient.webAPIv2.Point

class OrderProgressTrip(
    parentFragment: frmOrderProgressOnMap, refId: String
) : OrderProgress(parentFragment, refId), OnMapCameraUpdate {

    /**
     * Session singleton; every read of order data here goes through its appState.
     */
    private val orderService = Session.getInstance()
    /**
     * Last wait dialog shown, kept only so dismissWaitDialog can close it; it is not cleared on
     * dismiss.
     */
    private var orderDialog: AlertDialog? = null

    /**
     * Runs the full update path at construction, so the map and label are set up as soon as the
     * object exists.
     */
    init {
        logOrderUpdate(orderService.appState.displayDataIfCorrectState)
    }

    private val activeOrder: ParamRespOrderInfo?
        get() {
            return orderService.appState.displayDataIfCorrectState
        }

    override fun logOrderUpdate(orderInfo: ParamRespOrderInfo) {
        super.logOrderUpdate(orderInfo)
        // Requires the fragment view to exist and contain R.id.v2, otherwise the !! throws.
        fragment.view?.findViewById<TextView>(R.id.v2)!!.text = fragment.getString(R.string.frmprogress_progress)
        fragment.getMapHelper()?.apply {
            setCameraListener(this@OrderProgressTrip)
            // Points are sent only when the first address has a coordinate; later addresses
            // without one are dropped by mapNotNull, so addresses A, B(no coord), C give two
            // points.
            if (orderInfo.addressList?.isNotEmpty() == true &&
                orderInfo.addressList[0].coord != null) {
                val mapPoint = orderInfo.addressList.mapNotNull { ans ->
                    ans.coord?.let { point ->
                        com.mapbox.geojson.Point.fromLngLat(point.lon, point.lat)
                    }
                }
                setAddressPoints(mapPoint)
            }
        }
        onOrderInfo(orderInfo)

        val order = activeOrder
        // activeOrder is the followed order, read on every access; the dialog shows once the
        // driver has started waiting.
        if (order != null && order.stateAutodialAutoOnTheGoWait) {
            // showWaitDialog clears the auto-dial wait flag itself as well, so a repeat update
            // with the same order does not reopen the dialog.
            showWaitDialog()
            orderService.clearAutoDialWait()
        }
        fragment.setMapTouchEnabled(true)
    }

    override fun onOrderInfo(orderInfo: ParamRespOrderInfo) {
        // Only a different ref id, or a state other than the trip (ProgressTripState), re-resolves
        // the screen.
        if (orderRefId == orderInfo.refId && orderService.appState.state is ProgressTripState) {
            fragment.setPeekAutoInfo(orderInfo.autoinfo)
            // Posting defers the camera move to the view's message queue instead of running it
            // inside the update.
            fragment.requireView().post {
                moveToDriverOrAddress(orderInfo)
            }
        } else {
            fragment.refreshProgressState()
        }
    }

    private fun moveToDriverOrAddress(orderInfo: ParamRespOrderInfo) {
        // The driver position wins: with a driver coordinate and a map helper, onAutoSelected
        // handles it and the return leaves the whole function.
        orderInfo.autoinfo?.coord?.run {
            fragment.getMapHelper()?.run {
                onAutoSelected(orderInfo.autoinfo)
                return
            }
        }

        if (!orderInfo.addressList.isNullOrEmpty() &&
            orderInfo.addressList[0].coord != null) {
            // Duration 1 ms and force false, so this fallback still obeys the 10 second touch
            // guard.
            onMapCameraUpdate(orderInfo.addressList[0].coord, 1, false)
        }
    }

    override fun onMapCameraUpdate(centralPos: Point, duration: Int, force: Boolean) {
        // Example: last touch 4000 ms ago skips the move unless forced; 12000 ms ago lets it run.
        if (force || System.currentTimeMillis() - fragment.lastUserTouchTime > 10000) {
            val builder = LatLngBounds.Builder()
            var hasBound = false
            // Frames the given position together with the next address; without such an address or
            // a map helper, hasBound stays false.
            findOtherAddressPoint()?.run {
                listOf(centralPos.toLatLng(), toLatLng()).forEach { builder.include(it) }
                fragment.getMapHelper()?.let {
                    val latLngBounds = builder.build()
                    val cameraUpdate = it.buildBoundsCamera(latLngBounds)
                    fragment.mapView.getMapAsync { m -> animateCameraUpdate(duration, cameraUpdate, m) }
                    hasBound = true
                }
            }
            if (!hasBound) {
                // не нашли там ничего, двигаемся к адресу подачи машины
                fragment.mapView.getMapAsync { m -> moveCameraToPoint(centralPos, duration, m) }
            }
        }
    }

    override fun onMapReady(mapboxMap: MapboxMap) {
    }

    override fun clearMapMarkers() {
        super.clearMapMarkers()
        fragment.getMapHelper()?.apply {
            resetLastCoord()
        }
    }

    /**
     * Forced 1500 ms move to the driver, else the first address; returns false when neither has a
     * coordinate.
     */
    fun tryMoveToOrderPoint(): Boolean {
        val startCoord = orderService.appState.displayDataIfCorrectState.autoinfo?.coord
            ?: findFirstAddressPoint()
        return if (startCoord != null) {
            onMapCameraUpdate(startCoord, 1500, true)
            true
        } else {
            false
        }
    }

    fun dismissWaitDialog() {
        orderDialog?.dismiss()
    }

    private fun findFirstAddressPoint(): Point? {
        return orderService.appState.displayDataIfCorrectState.addressList?.firstOrNull()?.coord
    }

    /**
     * Drops every address equal to the first (by equals) and takes the next one's coord; for A, B,
     * C this is B, and if B lacks a coordinate the result is null even when C has one.
     */
    private fun findOtherAddressPoint(): Point? {
        val info = orderService.appState.displayDataIfCorrectState

        return info.addressList?.filter {
            it != info.addressList.first()
        }?.firstOrNull()?.coord
    }

    private fun onWaitDialogDismissed(di: DialogInterface) {
        val info = orderService.appState.displayDataIfCorrectState
        orderService.clearAutoDialWait()
    }

    /**
     * Does nothing without an active order; the OK button has no listener and just closes, which
     * fires the dismiss listener.
     */
    fun showWaitDialog() {
        val order = activeOrder
        if (order != null) {
            orderService.clearAutoDialWait()

            val dialogBuilder = AlertDialog.Builder(fragment.requireContext())
            dialogBuilder.setIcon(android.R.drawable.ic_dialog_info)
            dialogBuilder.setTitle(R.string.app_taxstartwait_title)
            dialogBuilder.setMessage(R.string.app_taxstartwait_desc)
            dialogBuilder.setPositiveButton(R.string.app_ok, null)
            dialogBuilder.setOnDismissListener {
                onWaitDialogDismissed(it)
            }

            orderDialog = dialogBuilder.show()
        }
    }

    companion object {
        /**
         * Always zooms to level 14, whatever the current zoom.
         */
        private fun moveCameraToPoint(point: Point, durationMs: Int, mapboxMap: MapboxMap) {
            mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(point.toLatLng(), 14.0), durationMs)
        }

        private fun animateCameraUpdate(durationMs: Int,
                                        cameraUpdate: CameraUpdate,
                                        mapboxMap: MapboxMap
        ) {
            // Example: at zoom 1.5 a requested 1 ms move runs for 1000 ms; at zoom 10 it uses the
            // requested value.
            val currentZoom = mapboxMap.cameraPosition.zoom

            // from a far zoomed-out view a fixed duration is used
            return if (currentZoom < 2.0) {
                mapboxMap.easeCamera(cameraUpdate, 1000)
            } else {
                mapboxMap.easeCamera(cameraUpdate, durationMs)
            }
        }
    }
}
