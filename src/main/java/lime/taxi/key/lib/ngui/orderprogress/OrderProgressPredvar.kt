/*
 * Drives the order screen for a pre-booked order once a car is assigned or has arrived.
 */
package lime.taxi.key.lib.ngui.orderprogress

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.mapbox.mapboxsdk.maps.MapboxMap
import kotlinx.android.synthetic.main.frmorderprogressonmap.currentIcon
import lime.taxi.key.id52.R
import lime.taxi.key.lib.LibResources.ViewIds
import lime.taxi.key.lib.ngui.map.toMapboxPoint
import lime.taxi.key.lib.service.Session
import lime.taxi.key.lib.service.state.ArrivedState
import lime.taxi.key.lib.service.state.AssignedState
import lime.taxi.taxiclient.webAPIv2.ParamRespOrderInfo

/**
 * Shows the collapsed car info panel and keeps the map usable. Each order update redraws the first
 * address point, the car info and the booked message, then fits the camera. Any other state hands
 * control back to the fragment.
 */
class OrderProgressPredvar(private val fragment: frmOrderProgressOnMap) : OrderProgressListener {
    private val session = Session.getInstance()

    init {
        // The current order data is shown as soon as the listener is created.
        showPeekInfo(session.getAppState().displayDataIfCorrectState)
    }

    /**
     * Hides the speed search button and the center icon, shows the collapsed car panel and lets
     * the user move the map.
     */
    fun showPeekInfo(orderInfo: ParamRespOrderInfo) {
        (fragment.progressTag(ViewIds.btnSpeedSearch) as Button).visibility = View.GONE
        (fragment.progressTag(ViewIds.llPeekAutoInfoCollapsed) as LinearLayout).visibility = View.VISIBLE
        fragment.currentIcon.visibility = View.GONE
        fragment.setMapTouchEnabled(true)
    }

    override fun onOrderInfoUpdated(orderInfo: ParamRespOrderInfo) {
        // Example: an assigned order with predvar false goes to refreshProgressState and nothing
        // here is changed.
        if (!(session.getAppState().getState() is AssignedState || session.getAppState().getState() is ArrivedState)
                || !orderInfo.predvar) {
            fragment.refreshProgressState()
            return
        }
        // Only the first address is drawn, and only when it has coordinates.
        if (orderInfo.addressList != null && orderInfo.addressList.size > 0) {
            if (orderInfo.addressList[0].coord != null) {
                val routeHelper = fragment.mapPresenter
                routeHelper?.updateAddressPoints(listOf(orderInfo.addressList.first().coord.toMapboxPoint()))
            }
        }
        fragment.setPeekAutoInfo(orderInfo.autoinfo)
        (fragment.progressTag(ViewIds.tvTripStateInfo) as TextView).text =
                fragment.getString(R.string.frmautoarrive_predvarbooked)
        // Route and address updates are skipped while mapPresenter is null. onMapReady
        // fits the camera again.
        fragment.mapPresenter?.fitCameraToRoute()
        // Runs last, after the car info and state text have been set.
        fragment.adjustPeekHeight()
    }

    override fun onPause() {
    }

    /**
     * Fits the camera once the map loads, covering updates that came while mapPresenter was null.
     */
    override fun onMapReady(mapboxMap: MapboxMap) {
        fragment.mapPresenter?.fitCameraToRoute()
    }

}
