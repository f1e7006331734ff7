/*
 * Drives the order-progress map screen while the session state is AssignedState or ArrivedState.
 * Construction passes the session's current order data to logOrderUpdate, which shows the
 * collapsed car-info peek and then calls onOrderInfo. onOrderInfo hands control back through the
 * fragment's refreshProgressState when the refId, the state or the predvar flag no longer fit this
 * screen. Otherwise it updates the pickup marker, car marker, peek info and description text,
 * reading the state from the shared Session singleton on every access.
 */
package lime.taxi.key.lib.ngui.orderprogress

import android.widget.TextView
import android.support.v7.app.AlertDialog
import android.view.View
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap
import lime.taxi.key.id52.R
import lime.taxi.key.lib.ngui.utils.AutoZoomBig
import kotlinx.android.synthetic.main.frmorderprogressonmap.llPeekAutoInfoCollapsed
import lime.taxi.key.lib.service.Session
import lime.taxi.key.lib.service.state.AppState
import lime.taxi.key.lib.service.state.ArrivedState
import lime.taxi.key.lib.service.state.AssignedState
import lime.taxi.taxiclient.webAPIv2.AutoInfo
import lime.taxi.taxiclient.webAPIv2.ParamRespOrderInfo
import lime.taxi.key.id52.R.id as ViewIds

/**
 * Экран хода заказа, пока машина ожидает клиента или прибыла на адрес подачи.
 */
class OrderProgressAutoArrive(private val parentFragment: frmOrderProgressOnMap, refId: String) : OrderProgress(parentFragment, refId) {
    private val orderManager: Session = Session.getInstance()
    /**
     * Getter with no backing field, so each read returns the session's state at that moment rather
     * than a value cached at construction.
     */
    private val orderState: AppState
        get() = orderManager.appState.state

    private var progressDialog: AlertDialog? = null

    /**
     * orderManager is declared above this block, and initializers and init blocks run in source
     * order, so it is already set when logOrderUpdate reaches onOrderInfo.
     */
    init {
        logOrderUpdate(orderManager.appState.displayDataIfCorrectState)
    }

    override fun logOrderUpdate(orderInfo: ParamRespOrderInfo) {
        super.logOrderUpdate(orderInfo)
        parentFragment.llPeekAutoInfoCollapsed.visibility = View.VISIBLE
        onOrderInfo(orderInfo)
    }

    fun dismissDialog() {
        progressDialog?.dismiss()
    }

    override fun onMapReady(mapboxMap: MapboxMap) {
        parentFragment.getMapHelper()?.refreshCamera(2000)
    }

    override fun onOrderInfo(orderInfo: ParamRespOrderInfo) {
        if (orderRefId == orderInfo.refId) {
            // The screen stays while the car is assigned or on the address. An order in any other
            // state is handed back to the fragment.
            if (orderState is AssignedState || orderState is ArrivedState) {
            } else {
                parentFragment.refreshProgressState()
                return
            }
            // An order with predvar set is handed back as well, even in one of the two states
            // accepted above.
            if (orderInfo.predvar) {
                parentFragment.refreshProgressState()
                return
            }
            // Only the first address is drawn, and only when the list is non-empty and that
            // address has a coordinate; otherwise the pickup marker is left as it was.
            if (orderInfo.addressList != null && orderInfo.addressList.size > 0 && orderInfo.addressList[0].coord != null) {
                parentFragment.getMapHelper()?.let { mapHelper ->
                    var timeToCelebrate: Int? = null
                    orderState?.let { activeOrder ->
                        if (activeOrder is AssignedState) {
                            timeToCelebrate = orderInfo.autoinfo.waiting
                            if (timeToCelebrate!! <= 0)
                                timeToCelebrate = 1
                        }
                        mapHelper.showSingleAddress(com.mapbox.geojson.Point.fromLngLat(
                            orderInfo.addressList[0].coord.lon,
                            orderInfo.addressList[0].coord.lat),
                            timeToCelebrate)
                    }
                }
            }
            parentFragment.setPeekAutoInfo(orderInfo.autoinfo)

            if (orderState is AssignedState) {
                // Both branches require the fragment's view: the !! throws if view is null.
                parentFragment.view?.findViewById<TextView>(ViewIds.tvAutoArriveDesc)!!.text = orderManager.appState.ORDER_ASSIGNED.getNotificationText()
            } else
                if (orderState is ArrivedState) {
                    parentFragment.view?.findViewById<TextView>(ViewIds.tvAutoArriveDesc)!!
                        .text = parentFragment.getString(R.string.app_autoonaddress_desc)
                }

            // Holds at most this one car, added only when it has coordinates; without them the
            // list stays empty and the marker is updated with a null position.
            val autos = ArrayList<AutoInfo>()

            val autoInfo = orderInfo.autoinfo

            if (autoInfo.coord != null) {
                parentFragment.getMapHelper()?.updateMarkerPosition(LatLng(
                    autoInfo.coord.lat,
                    autoInfo.coord.lon
                ), autoInfo.idx)
                autos.add(autoInfo)
            } else
                parentFragment.getMapHelper()?.updateMarkerPosition(null, autoInfo.idx)

            parentFragment.getMapHelper()?.setNearestAutos(autos, AutoZoomBig)

            // Called only after all the view updates above.
            parentFragment.adjustPeekHeight()

            parentFragment.fitMapIfNeed()
        } else {
            // Data for a different order also hands control back to the fragment.
            parentFragment.refreshProgressState()
        }
    }

}
