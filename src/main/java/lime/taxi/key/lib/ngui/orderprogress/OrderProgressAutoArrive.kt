package lime.taxi.key.lib.ngui.orderprogress

import android.widget.TextView
import androidx.appcompat.app.d
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap
import lime.taxi.key.id52.R
import lime.taxi.key.lib.ngui.utils.AutoZoomBig
import lime.taxi.key.lib.service.AppServices
import lime.taxi.key.lib.service.order.active.ActiveOrder
import lime.taxi.key.lib.service.order.active.state.current.auto.AutoArrivedState
import lime.taxi.key.lib.service.order.active.state.current.auto.AutoWaitingState
import lime.taxi.taxiclient.webAPIv2.AutoInfo
import lime.taxi.taxiclient.webAPIv2.ParamRespOrderInfo
import ui.res.order.ids.ViewIds

/**
 * Экран хода заказа, пока машина ожидает клиента или прибыла на адрес подачи.
 */
class OrderProgressAutoArrive(parentFragment: frmOrderProgressOnMap, refId: String) : OrderProgress(parentFragment, refId) {
    private val orderManager: AppServices = AppServices.getInstance()
    private val orderState: ActiveOrder?
        get() = orderManager.getActiveOrder(orderRefId)

    private var progressDialog: d? = null

    init {
        // Runs after orderManager is assigned because initializers run in declaration order. It
        // goes through onOrderInfo, so a state mismatch hands off to another screen during
        // construction.
        logOrderUpdate(orderManager.orders().getOrder(refId))
    }

    override fun logOrderUpdate(orderInfo: ParamRespOrderInfo) {
        super.logOrderUpdate(orderInfo)
        parentFragment.setOrderPanelVisible(true)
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
            // A missing active order counts as a match here, so the screen stays. Only a known
            // order in neither state is handed back to the fragment.
            if (orderState?.isState(AutoWaitingState::class.java) != false || orderState?.isState(AutoArrivedState::class.java) != false) {
            } else {
                parentFragment.switchOrderProgress(orderRefId)
                return
            }
            // Orders with predvar set are handed off even while waiting or arrived.
            if (orderInfo.predvar) {
                parentFragment.switchOrderProgress(orderRefId)
                return
            }
            // Only the first address is used, and only when it has coordinates.
            if (orderInfo.addressList != null && orderInfo.addressList.size > 0 && orderInfo.addressList[0].coord != null) {
                parentFragment.getMapHelper()?.let { mapHelper ->
                    var timeToCelebrate: Int? = null
                    orderState?.let { activeOrder ->
                        if (activeOrder.isState(AutoWaitingState::class.java)) {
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
            parentFragment.showAutoInfo(orderInfo.autoinfo)

            if (orderState?.isState(AutoWaitingState::class.java) == true) {
                // The fragment view must exist here; the non-null assertion throws otherwise.
                parentFragment.view?.findViewById<TextView>(ViewIds.tvAutoArriveDesc)!!.text = orderState?.getAddress() ?: ""
            } else
                if (orderState?.isState(AutoArrivedState::class.java) == true) {
                    parentFragment.view?.findViewById<TextView>(ViewIds.tvAutoArriveDesc)!!
                        .text = parentFragment.t(R.string.app_autoonaddress_desc)
                }

            val autos = ArrayList<AutoInfo>()

            val autoInfo = orderInfo.autoinfo

            // The car goes into autos only when it has coordinates. Without them its marker is
            // given a null position and updateAutos receives an empty list.
            if (autoInfo.coord != null) {
                parentFragment.getMapHelper()?.updateMarkerPosition(LatLng(
                    autoInfo.coord.lat,
                    autoInfo.coord.lon
                ), autoInfo.idx)
                autos.add(autoInfo)
            } else
                parentFragment.getMapHelper()?.updateMarkerPosition(null, autoInfo.idx)

            parentFragment.getMapHelper()?.updateAutos(autos, AutoZoomBig.instance)

            parentFragment.updateOrderPanel()

            parentFragment.updateMapLayout()
        } else {
            // An update for another order hands control back to the fragment.
            parentFragment.switchOrderProgress(orderRefId)
        }
    }

}
