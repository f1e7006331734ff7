/*
 * Shows progress for an order whose predvar flag is set while a car is assigned or on the address.
 * It keeps the collapsed auto-info peek visible, marks the first address on the map and shows the
 * booked status text. init passes the session's current display data to logOrderUpdate.
 * onOrderInfo hands control back to the fragment through refreshProgressState whenever the refId,
 * the state or the predvar flag no longer fit.
 */
package lime.taxi.key.lib.ngui.orderprogress

import android.widget.TextView
import com.mapbox.mapboxsdk.maps.MapboxMap
import lime.taxi.key.id52.R
import android.view.View
import kotlinx.android.synthetic.main.frmorderprogressonmap.llPeekAutoInfoCollapsed
import lime.taxi.key.lib.ngui.utils.toGeoPoint
import lime.taxi.key.lib.service.Session
import lime.taxi.key.lib.service.state.ArrivedState
import lime.taxi.key.lib.service.state.AssignedState
import lime.taxi.taxiclient.webAPIv2.ParamRespOrderInfo
import lime.taxi.key.id52.R.id as ViewIds

class OrderProgressPredvarBooked(parentFragment: frmOrderProgressOnMap, refId: String) : OrderProgress(parentFragment, refId) {
    private val serviceManager = Session.getInstance()

    init {
        // This first render uses whatever display data the session holds at construction time.
        logOrderUpdate(this.serviceManager.appState.displayDataIfCorrectState)
    }

    override fun logOrderUpdate(orderInfo: ParamRespOrderInfo) {
        super.logOrderUpdate(orderInfo)
        fragment.llPeekAutoInfoCollapsed.visibility = View.VISIBLE
    }

    override fun onMapReady(mapboxMap: MapboxMap) {
        fragment.getMapHelper()?.refreshCamera()
    }

    override fun onOrderInfo(orderInfo: ParamRespOrderInfo) {
        val orderState = serviceManager.appState.state

        // The screen stays while the car is assigned or on the address.
        if (orderInfo.refId == orderRefId && (orderState is AssignedState || orderState is ArrivedState)) {
            // Once the predvar flag is cleared, this screen no longer applies, so control goes
            // back to the fragment.
            if (!orderInfo.predvar) {
                fragment.refreshProgressState()
                return
            }

            // A null list, an empty list or a first address without a coordinate skips marking.
            // With three addresses whose first has a coordinate, exactly one point is set.
            if (orderInfo.addressList != null && orderInfo.addressList.size > 0 &&
                    orderInfo.addressList[0].coord != null) {
                fragment.getMapHelper()?.setAddressPoints(listOf(orderInfo.addressList.first().coord.toGeoPoint()))
            }
            fragment.setPeekAutoInfo(orderInfo.autoinfo)
            // The booked text; the program has no per-form formulations to replace it.
            fragment.view?.findViewById<TextView>(ViewIds.order_status_text)!!.text = fragment.getString(R.string.frmautoarrive_predvarbooked)
            // The camera is refreshed after the address point changes, and the peek height is
            // adjusted after the auto info and status text change its content.
            fragment.getMapHelper()?.refreshCamera()
            fragment.adjustPeekHeight()
        } else {
            fragment.refreshProgressState()
        }
    }
}
