package lime.taxi.key.lib.ngui.orderprogress

import android.widget.TextView
import com.mapbox.mapboxsdk.maps.MapboxMap
import lime.taxi.key.id52.R
import lime.taxi.key.lib.ngui.formdata.FormDataManager
import lime.taxi.key.lib.ngui.utils.toGeoPoint
import lime.taxi.key.lib.service.AppServices
import lime.taxi.key.lib.service.order.workflow.states.trip.auto.AutoArrivedState
import lime.taxi.key.lib.service.order.workflow.states.trip.auto.AutoWaitingState
import lime.taxi.taxiclient.webAPIv2.ParamRespOrderInfo
import ui.app.common.res.ViewIds

class OrderProgressPredvarBooked(parentFragment: frmOrderProgressOnMap, refId: String) : OrderProgress(parentFragment, refId) {
    private val serviceManager = AppServices.getInstance()

    init {
        start(this.serviceManager.getOrderStorage().getOrderInfo(refId))
    }

    override fun start(orderInfo: ParamRespOrderInfo) {
        super.start(orderInfo)
        fragment.setOrderControlsVisible(true)
    }

    override fun onMapReady(mapboxMap: MapboxMap) {
        fragment.getMapHelper()?.zoomToMarkers()
    }

    override fun onOrderInfo(orderInfo: ParamRespOrderInfo) {
        val orderState = serviceManager.getOrderState(orderRefId)

        // A missing order state is handled the same as waiting or arrived.
        if (orderInfo.refId == orderRefId && (orderState == null || orderState.isInState(AutoWaitingState::class.java) || orderState.isInState(AutoArrivedState::class.java))) {
            // Orders that are not pre-booked are handed back to the fragment to choose another
            // progress view.
            if (!orderInfo.predvar) {
                fragment.updateOrderProgress(orderRefId)
                return
            }

            // Only the first address gets a marker; an empty list or a missing first coordinate
            // skips it.
            if (orderInfo.addressList != null && orderInfo.addressList.size > 0 &&
                    orderInfo.addressList[0].coord != null) {
                fragment.getMapHelper()?.showMarkers(listOf(orderInfo.addressList.first().coord.toGeoPoint()))
            }
            fragment.showAutoInfo(orderInfo.autoinfo)
            // Falls back to the default booked text when there is no formId or its formulations
            // give no text.
            fragment.x()?.findViewById<TextView>(ViewIds.order_status_text)!!.text = fragment.t(FormDataManager.getFormulations(orderInfo.estimCostInfo?.formId)?.getPredvarBookedText() ?: R.string.frmautoarrive_predvarbooked)
            fragment.getMapHelper()?.zoomToMarkers()
            fragment.updateBottomPanel()
        } else {
            fragment.updateOrderProgress(orderRefId)
        }
    }
}
