/*
 * Drives the order-on-map screen from session order data. While the session state is assigned or
 * arrived, it marks the first address, passes the car position to the route and car layers, and
 * fills the fragment's info panel; in any other case it only asks the fragment to refresh. Session
 * state is read on each call, so the same order info can give different output.
 */
package lime.taxi.key.lib.ngui.orderprogress

import android.support.v7.app.AlertDialog
import android.widget.TextView
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap
import lime.taxi.key.id52.R
import lime.taxi.key.lib.LibResources.ViewIds
import lime.taxi.key.lib.service.Session
import lime.taxi.key.lib.service.state.ArrivedState
import lime.taxi.key.lib.service.state.AssignedState
import lime.taxi.taxiclient.webAPIv2.AutoInfo
import lime.taxi.taxiclient.webAPIv2.ParamRespOrderInfo
import lime.taxi.taxiclient.webAPIv2.ShortAddressInfo

class OrderProgressPresenter2 internal constructor(private val parentFragment: frmOrderProgressOnMap): OrderProgressListener{
    private val session = Session.getInstance()
    private var progressDialog: AlertDialog? = null
    init {
        // The first update runs during construction, using the order data the session holds for
        // its current state.
        val info = session.appState.displayDataIfCorrectState
        loadOrderInfo(info)
    }
    fun loadOrderInfo(orderInfo: ParamRespOrderInfo) {
        // Map touch is enabled before the order data is drawn.
        parentFragment.setMapTouchEnabled(true)
        onOrderInfoUpdated(orderInfo)
    }

    override fun onPause() {
        // Car markers and the route are kept while the car has arrived and removed in any other
        // state.
        if (session.appState.state !is ArrivedState) {
            parentFragment.mapPresenter?.clearAutoMarkers()
            parentFragment.mapPresenter?.clearRouteLayer()
        }
    }

    override fun onOrderInfoUpdated(orderInfo: ParamRespOrderInfo) {
        // Outside the assigned and arrived states, and for orders with predvar set, nothing is
        // drawn; the fragment only refreshes its progress state.
        if (session.appState.state !is AssignedState && session.appState.state !is ArrivedState) {
            parentFragment.refreshProgressState()
            return
        }
        if (orderInfo.predvar) {
            parentFragment.refreshProgressState()
            return
        }
        if (orderInfo.addressList != null && orderInfo.addressList.size > 0 && (orderInfo.addressList[0] as ShortAddressInfo).coord != null) {
            parentFragment.mapPresenter?.let {
                val coord = (orderInfo.addressList[0] as ShortAddressInfo).coord
                // Waiting values of zero or below are shown as 1, so 0 or -3 becomes 1 while 7
                // stays 7.
                val waiting: Int = orderInfo.autoinfo.waiting.let { value -> if (value <= 0) 1 else value }
                val po = Point.fromLngLat(coord.lon, coord.lat)
                it.showSinglePoint(po, waiting)
            }
        }
        parentFragment.setPeekAutoInfo(orderInfo.autoinfo)
        // States are matched by identity against the session's ORDER_ASSIGNED and ORDER_PROGRESS
        // objects, and any other state leaves the text unchanged. Both branches need the
        // fragment's view to exist.
        if (session.appState.state === session.appState.ORDER_ASSIGNED) {
            parentFragment.view!!.findViewById<TextView>(ViewIds.tvTripStateInfo).text = session.appState.ORDER_ASSIGNED.getNotificationText()
        } else if (session.appState.state === session.appState.ORDER_PROGRESS) {
            parentFragment.view!!.findViewById<TextView>(ViewIds.tvTripStateInfo).text = parentFragment.getString(R.string.app_autoonaddress_desc)
        }

        val autos: MutableList<AutoInfo> = ArrayList()
        val autoInfo = orderInfo.autoinfo
        // Without car coordinates the route gets a null start and updateNearestAutos gets an empty
        // list; with coordinates it gets only this order's car.
        if (autoInfo.coord != null) {
            parentFragment.mapPresenter?.updateRoutePoints(LatLng(autoInfo.coord.lat, autoInfo.coord.lon), autoInfo.idx)
            autos.add(autoInfo)
        } else {
            parentFragment.mapPresenter?.updateRoutePoints(null, autoInfo.idx)
        }
        parentFragment.mapPresenter?.updateNearestAutos(autos)
        parentFragment.adjustPeekHeight()
        parentFragment.fitMapIfNeed()
    }


    override fun onMapReady(mapboxMap: MapboxMap) {
        parentFragment.mapPresenter?.fitCameraToRoute(2000)
    }

    fun dismissProgressDialog() {
        progressDialog?.dismiss()
    }
}
