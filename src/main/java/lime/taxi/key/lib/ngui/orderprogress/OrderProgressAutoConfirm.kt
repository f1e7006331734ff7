/*
 * Shows the confirmation bottom sheet while the session is in ArrivedState2 and hands control back
 * to the fragment in any other case. At construction the sheet behaviour is bound to the
 * bottom_sheet_confirm view. logOrderUpdate then hides the order panel and the collapsed peek,
 * expands the sheet, centres the camera on the pickup address and runs onOrderInfo.
 * clearMapMarkers undoes the panel swap. Construction and these methods require the fragment's
 * view to exist, because every view lookup uses !!.
 */
package lime.taxi.key.lib.ngui.orderprogress

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.support.design.widget.BottomSheetBehavior
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap
import lime.taxi.key.lib.ngui.BottomSheetAutoConfirm
import lime.taxi.key.lib.ngui.widgets.ButtonWaitingBorderless
import kotlinx.android.synthetic.main.frmorderprogressonmap.llPeekAutoInfoCollapsed
import lime.taxi.key.lib.service.Session
import lime.taxi.key.lib.service.state.AppState
import lime.taxi.key.lib.service.state.ArrivedState2
import lime.taxi.taxiclient.webAPIv2.ParamRespOrderInfo
import lime.taxi.key.id52.R.id as ViewIds

internal class OrderProgressAutoConfirm(private val parentFragment: frmOrderProgressOnMap, refId: String) : OrderProgress(parentFragment, refId) {
    private val orderManager: Session = Session.getInstance()
    private var confirmSheet: BottomSheetAutoConfirm = BottomSheetAutoConfirm(parentFragment)
    /**
     * Requires the fragment's view at construction. It must stay above init, since initializers
     * run in source order and logOrderUpdate uses it; declared later, it would still be null
     * there.
     */
    private var bottomSheetBehavior: BottomSheetBehavior<View> = BottomSheetBehavior.from(parentFragment.view?.findViewById<View>(ViewIds.bottom_sheet_confirm)!!)

    init {
        logOrderUpdate(orderManager.appState.displayDataIfCorrectState)
    }

    /**
     * Switches the confirm button between its waiting and normal look.
     */
    fun setWaitingMode(waiting: Boolean) {
        parentFragment.view?.findViewById<ButtonWaitingBorderless>(ViewIds.btnAutoConfirm)!!.setWaitMode(waiting)
    }

    override fun logOrderUpdate(orderInfo: ParamRespOrderInfo) {
        super.logOrderUpdate(orderInfo)
        parentFragment.view?.findViewById<LinearLayout>(ViewIds.llOrderPanel)!!.visibility = View.GONE
        parentFragment.view?.findViewById<FrameLayout>(ViewIds.bottom_sheet_confirm)!!.visibility = View.VISIBLE
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED)
        parentFragment.llPeekAutoInfoCollapsed.visibility = View.GONE

        // The camera move runs in the map callback, so it may happen after onOrderInfo below has
        // already run.
        parentFragment.mapView.getMapAsync { mapboxMap -> moveCameraToAddress(orderInfo, mapboxMap) }

        // Any drag snaps the sheet back to expanded, so the user cannot collapse or hide it; each
        // logOrderUpdate call sets this callback again, replacing the previous one.
        bottomSheetBehavior.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(view: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_DRAGGING)
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED)
            }

            override fun onSlide(view: View, slideOffset: Float) {
            }
        })
        onOrderInfo(orderInfo)

    }

    /**
     * Reverses the panel swap made in logOrderUpdate: the order panel comes back and the confirm
     * sheet is hidden.
     */
    override fun clearMapMarkers() {
        super.clearMapMarkers()
        parentFragment.view?.findViewById<LinearLayout>(ViewIds.llOrderPanel)!!.visibility = View.VISIBLE
        parentFragment.view?.findViewById<FrameLayout>(ViewIds.bottom_sheet_confirm)!!.visibility = View.GONE
    }

    /**
     * The camera is placed in logOrderUpdate instead, so this does nothing.
     */
    override fun onMapReady(mapboxMap: MapboxMap) {}

    override fun onOrderInfo(orderInfo: ParamRespOrderInfo) {
        if (orderRefId == orderInfo.refId) {
            val activeOrder: AppState = orderManager.appState.state
            // Waiting for the user's confirmation (ArrivedState2) keeps this screen and refreshes
            // the sheet. Any other state, or another refId, falls through to the switch below.
            if (activeOrder is ArrivedState2) {
                // Refreshes the sheet's contents and keeps this screen.
                confirmSheet.updateDisplayState()
                return
            }
        }
        parentFragment.refreshProgressState()
    }

    companion object {
        /**
         * Zoom used when centring on the pickup address.
         */
        private val zoomLevel: Double = 13.5

        /**
         * Animates to the first address over 1000 ms at zoomLevel; with no addresses, or no
         * coordinate on the first one, the camera does not move.
         */
        private fun moveCameraToAddress(orderInfo: ParamRespOrderInfo, mapboxMap: MapboxMap) {
            if (orderInfo.addressList != null && orderInfo.addressList.size > 0 && orderInfo.addressList[0].coord != null) {
                mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(orderInfo.addressList[0].coord.lat,
                    orderInfo.addressList[0].coord.lon),
                    zoomLevel), 1000)
            }
        }
    }
}
