/*
 * Shows a confirmation bottom sheet once the car has arrived and keeps it open.
 */
package lime.taxi.key.lib.ngui.orderprogress

import android.support.design.widget.BottomSheetBehavior
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import lime.taxi.key.lib.LibResources.ViewIds
import lime.taxi.key.lib.ngui.OrderProgressBinder
import lime.taxi.key.lib.service.Session
import lime.taxi.key.lib.service.state.ArrivedState2
import lime.taxi.taxiclient.webAPIv2.ParamRespOrderInfo

/**
 * The sheet opens expanded, the collapsed panel is hidden and map touch is turned off. The camera
 * then moves to the first address at zoom 13.5. Order updates rebind the data through
 * OrderProgressBinder while the state is ArrivedState2; otherwise the fragment refreshes its
 * progress state. onPause hides the sheet and shows the panel again.
 */
class OrderProgressSheet(private val parentFragment: frmOrderProgressOnMap) : OrderProgressListener {
    private val session: Session = Session.getInstance()
    private val orderMapHelper = OrderProgressBinder(parentFragment)
    /**
     * Set in init before showConfirmSheet runs, because that method expands the sheet.
     */
    private val bottomSheet: BottomSheetBehavior<View>

    init {
        this.bottomSheet = BottomSheetBehavior.from(parentFragment.progressTag(ViewIds.bottom_sheet_confirm) as FrameLayout)
        showConfirmSheet(session.getAppState().displayDataIfCorrectState)
    }

    fun showConfirmSheet(orderInfo: ParamRespOrderInfo) {
        val llPeek = parentFragment.progressTag(ViewIds.llPeekAutoInfoCollapsed) as LinearLayout
        llPeek.visibility = View.GONE
        (parentFragment.progressTag(ViewIds.tvTripStateInfo) as TextView).text = ""
        val bs = parentFragment.progressTag(ViewIds.bottom_sheet_confirm) as FrameLayout
        bs.visibility = View.VISIBLE
        bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED)
        // The map stays locked while the sheet is shown.
        parentFragment.setMapTouchEnabled(false)
        // The camera moves once the map is ready, over 1000 ms, to the first address with
        // coordinates; without one it stays where it is.
        parentFragment.mapView.getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(mapboxMap: MapboxMap) {
                if (orderInfo.addressList != null && orderInfo.addressList.size > 0) {
                    if (orderInfo.addressList[0].coord != null) {
                        mapboxMap.animateCamera(com.mapbox.mapboxsdk.camera.CameraUpdateFactory.newLatLngZoom(LatLng(orderInfo.addressList[0].coord.lat,
                                        orderInfo.addressList[0].coord.lon), zoomLevel),
                                1000)
                    }
                }
            }
        })
        // Each call replaces any earlier callback on the sheet.
        bottomSheet.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {

            }

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Keep the sheet expanded while the user tries to drag it
                if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                    this@OrderProgressSheet.bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED)
                }
            }
        })
        // Binds the data at once, or hands over to the fragment if the state is no longer
        // ArrivedState2.
        onOrderInfoUpdated(orderInfo)
    }


    /**
     * Undoes the panel and sheet visibility set by showConfirmSheet.
     */
    override fun onPause() {
        val llPeek = parentFragment.progressTag(ViewIds.llPeekAutoInfoCollapsed) as LinearLayout
        llPeek.visibility = View.VISIBLE
        val bs = parentFragment.progressTag(ViewIds.bottom_sheet_confirm) as FrameLayout
        bs.visibility = View.GONE
    }

    override fun onOrderInfoUpdated(orderInfo: ParamRespOrderInfo) {
        // Any state other than ArrivedState2 lets the fragment choose what to show next.
        if (!(session.getAppState().getState() is ArrivedState2)) {
            parentFragment.refreshProgressState()
            return
        }
        orderMapHelper.bindOrderInfo()
    }

    override fun onMapReady(mapboxMap: MapboxMap) {
    }

    companion object {
        /**
         * Zoom used when the camera moves to the pickup address.
         */
        val zoomLevel = 13.5
    }
}
