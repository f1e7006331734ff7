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
import lime.taxi.key.lib.service.AppServices
import lime.taxi.key.lib.service.order.active.ActiveOrder
import lime.taxi.key.lib.service.order.active.state.flow.step.TripOrderState
import lime.taxi.taxiclient.webAPIv2.ParamRespOrderInfo
import lime.taxi.taxiclient.webAPIv2.Point

/**
 * Shows trip progress: keeps the camera on the car or the pickup address, and shows the wait
 * dialog when the active order is startable.
 */
class OrderProgressTrip(
    parentFragment: frmOrderProgressOnMap, refId: String
) : OrderProgress(parentFragment, refId), OnMapCameraUpdate {

    private val orderService = AppServices.getInstance()
    private var orderDialog: AlertDialog? = null

    init {
        // Runs one full update from the stored order info as soon as the object is built.
        logOrderUpdate(orderService.orderRepository.getOrderInfo(refId))
    }

    private val activeOrder: ActiveOrder?
        get() {
            return orderService.getActiveOrder(orderRefId)
        }

    override fun logOrderUpdate(orderInfo: ParamRespOrderInfo) {
        super.logOrderUpdate(orderInfo)
        fragment.view?.findViewById<TextView>(R.id.v2)!!.text = fragment.getString(R.string.frmprogress_progress)
        fragment.mapHelper?.apply {
            setCameraListener(this@OrderProgressTrip)
            // Points go to the map only when the first address has coordinates; later addresses
            // without coordinates are dropped.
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
        // activeOrder is looked up by ref id on every read, so null means no active order with
        // this id and no dialog.
        if (order != null && order.isStartable) {
            showWaitDialog()
            orderService.notifyOrderStarted()
        }
        fragment.setMapInteractive(true)
    }

    override fun onOrderInfo(orderInfo: ParamRespOrderInfo) {
        // A missing active order compares as null, which is != false, so it still shows the info.
        // Only a different ref id, or an active order without TripOrderState, re-resolves the
        // screen.
        if (orderRefId == orderInfo.refId && activeOrder?.hasState(TripOrderState::class.java) != false) {
            fragment.showAutoInfo(orderInfo.autoinfo)
            // The camera move waits until the fragment finishes the display update.
            fragment.afterDisplayUpdate {
                moveToDriverOrAddress(orderInfo)
            }
        } else {
            fragment.updateOrderState(orderRefId)
        }
    }

    private fun moveToDriverOrAddress(orderInfo: ParamRespOrderInfo) {
        // A car with coordinates takes priority; the address fallback below is skipped, but only
        // when mapHelper exists.
        orderInfo.autoinfo?.coord?.run {
            fragment.mapHelper?.run {
                onAutoSelected(orderInfo.autoinfo)
                return
            }
        }

        if (!orderInfo.addressList.isNullOrEmpty() &&
            orderInfo.addressList[0].coord != null) {
            // A 1 ms duration makes the move near instant; with force false it only happens while
            // the map is focused.
            onMapCameraUpdate(orderInfo.addressList[0].coord, 1, false)
        }
    }

    override fun onMapCameraUpdate(centralPos: Point, duration: Int, force: Boolean) {
        // Without force the camera only follows while fragment.isMapFocused is true.
        if (force || fragment.isMapFocused) {
            val builder = LatLngBounds.Builder()
            var hasBound = false
            // With a second address the camera fits both points. If that address is missing or
            // mapHelper is null, hasBound stays false and the camera centers on centralPos.
            findOtherAddressPoint()?.run {
                listOf(centralPos.toLatLng(), toLatLng()).forEach { builder.include(it) }
                fragment.mapHelper?.let {
                    val latLngBounds = builder.build()
                    val cameraUpdate = it.buildBoundsCamera(latLngBounds)
                    fragment.mapHolder.getMapAsync { m -> animateCameraUpdate(duration, cameraUpdate, m) }
                    hasBound = true
                }
            }
            if (!hasBound) {
                // не нашли там ничего, двигаемся к адресу подачи машины
                fragment.mapHolder.getMapAsync { m -> moveCameraToPoint(centralPos, duration, m) }
            }
        }
    }

    override fun onMapReady(mapboxMap: MapboxMap) {
    }

    override fun clearMapMarkers() {
        super.clearMapMarkers()
        fragment.mapHelper?.apply {
            clearLastCoord()
        }
    }

    fun tryMoveToOrderPoint(): Boolean {
        // Car position wins over the first address; returns false when neither has coordinates.
        val startCoord = orderService.orderRepository.getOrderInfo(orderRefId).autoinfo?.coord
            ?: findFirstAddressPoint()
        return if (startCoord != null) {
            // force true moves the camera over 1500 ms even when the map is not focused.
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
        return orderService.orderRepository.getOrderInfo(orderRefId).addressList?.firstOrNull()?.coord
    }

    private fun findOtherAddressPoint(): Point? {
        val info = orderService.orderRepository.getOrderInfo(orderRefId)

        // Every entry equal to the first is skipped, so this is the first differing address's
        // coordinate, or null.
        return info.addressList?.filter {
            it != info.addressList.first()
        }?.firstOrNull()?.coord
    }

    private fun onWaitDialogDismissed(di: DialogInterface) {
        val info = orderService.orderRepository.getOrderInfo(orderRefId)
        // Runs on any dismissal, whether by button or otherwise.
        orderService.catchOrderRefId(info.refId)
    }

    fun showWaitDialog() {
        val order = activeOrder
        if (order != null) {
            order.markWaitDialogShown()

            val dialogBuilder = AlertDialog.Builder(fragment.requireContext())
            dialogBuilder.setIcon(android.R.drawable.ic_dialog_info)
            dialogBuilder.setTitle(R.string.app_taxstartwait_title)
            dialogBuilder.setMessage(R.string.app_taxstartwait_desc)
            dialogBuilder.break_(R.string.app_ok, null)
            dialogBuilder.setOnDismissListener {
                onWaitDialogDismissed(it)
            }

            // Kept so dismissWaitDialog can close the dialog later.
            orderDialog = dialogBuilder.show()
        }
    }

    companion object {
        private fun moveCameraToPoint(point: Point, durationMs: Int, mapboxMap: MapboxMap) {
            // A single point always gets zoom 14.0.
            mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(point.toLatLng(), 14.0), durationMs)
        }

        private fun animateCameraUpdate(durationMs: Int,
                                        cameraUpdate: CameraUpdate,
                                        mapboxMap: MapboxMap
        ) {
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
