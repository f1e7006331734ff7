/*
 * Runs the order-progress screen while a finished trip is being checked and paid. It swaps the
 * order info panel for the check-trip panel, keeps the bottom sheet expanded, and draws the route
 * and the recorded track on the map. init passes the session's current display data to
 * logOrderUpdate, which then calls onOrderInfo. onOrderInfo refreshes the sheet only while this
 * order is in a check-trip or payment state, and otherwise hands control back to the fragment.
 * Track loads run on the IO dispatcher under one shared job, which clearMapMarkers cancels, so no
 * track load starts after it.
 */
package lime.taxi.key.lib.ngui.orderprogress

import android.view.View
import kotlinx.android.synthetic.main.frmorderprogressonmap.llPeekAutoInfoCollapsed
import android.widget.LinearLayout
import android.support.design.widget.BottomSheetBehavior
import com.mapbox.mapboxsdk.maps.MapboxMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import lime.taxi.key.lib.ngui.BottomSheetCheckTrip
import lime.taxi.key.lib.service.Session
import lime.taxi.key.lib.utils.AppLogger
import lime.taxi.taxiclient.webAPIv2.ParamRespOrderInfo
import lime.taxi.taxiclient.webAPIv2.ParamRespPayCardBind
import lime.taxi.taxiclient.webAPIv2.ParamRespTrackData
import lime.taxi.key.id52.R.id as ViewIds

class OrderProgressCheckTrip(parentFragment: frmOrderProgressOnMap, refId: String) : OrderProgress(parentFragment, refId) {
    private val logger = AppLogger.getInstance()
    /**
     * Every coroutine started here is a child of this job, even though scope builds a new
     * CoroutineScope on each access. Because it is a SupervisorJob, one failed load does not
     * cancel the others.
     */
    private val job = SupervisorJob()
    private val scope: CoroutineScope
        get() = CoroutineScope(Dispatchers.IO + job)
    private val serviceManager = Session.getInstance()
    private var checkTripSheet = BottomSheetCheckTrip(parentFragment)
    /**
     * The !! throws if the fragment has no view yet or lacks bottom_sheet_confirm, so this object
     * must be built after the fragment's view exists.
     */
    private var bottomSheetBehavior = BottomSheetBehavior.from<View>(parentFragment.view?.findViewById(ViewIds.bottom_sheet_confirm)!!)

    /**
     * This must stay below the property initialisers because logOrderUpdate() uses checkTripSheet and
     * bottomSheetBehavior.
     */
    init {
        logOrderUpdate(this.serviceManager.appState.displayDataIfCorrectState)
    }

    override fun logOrderUpdate(orderInfo: ParamRespOrderInfo) {
        super.logOrderUpdate(orderInfo)

        // The !! calls assume both panels are in the layout. clearMapMarkers undoes this swap.
        fragment.view?.findViewById<LinearLayout>(ViewIds.order_info_panel)!!.visibility = View.GONE
        fragment.view?.findViewById<LinearLayout>(ViewIds.check_trip_panel)!!.visibility = View.VISIBLE

        this.bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED

        fragment.llPeekAutoInfoCollapsed.visibility = View.GONE

        // Keep the sheet expanded: snap it back as soon as the user starts dragging it
        this.bottomSheetBehavior.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Only the start of a drag triggers the snap back. Settling and other states are
                // ignored.
                if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                    this@OrderProgressCheckTrip.bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }

        })

        // Runs after the view setup. It may hand control back to the fragment if the state no
        // longer fits.
        onOrderInfo(orderInfo)

        fragment.mapView.getMapAsync {
            // Draws the route from the addresses alone, so something shows before the track
            // arrives. The coroutine below draws it again with the track.
            fragment.getMapHelper()?.showRoute(orderInfo.addressList)
        }
        // Load the recorded track in the background, then draw it on the main thread
        this.scope.launch {
            var trackData: ParamRespTrackData? = null
            try {
                trackData = this@OrderProgressCheckTrip.serviceManager.getTrackData(orderInfo.refId, null)
            } catch (e: CancellationException) {
                // Rethrown because CancellationException is a subclass of Exception. Without this,
                // the catch below would swallow a job.cancel(), and the coroutine would go on to
                // draw the track.
                throw e
            } catch (e: Exception) {
                logger.error("Exception while updating track", e)
            }
            // If the load failed, trackData stays null and showRoute gets an empty list, so the
            // route is still drawn.
            withContext(Dispatchers.Main) {
                // The map view must be touched on the main thread, while the load above ran on IO.
                fragment.mapView.getMapAsync {
                    fragment.getMapHelper()?.showRoute(orderInfo.addressList, trackData?.coords ?: emptyList())
                }
            }
        }
    }

    /**
     * Nothing to do here, because map drawing goes through the getMapAsync calls in
     * logOrderUpdate.
     */
    override fun onMapReady(mapboxMap: MapboxMap) {

    }

    fun handleEvent(event: ParamRespPayCardBind?) {
        // Forwards the payment event to the sheet with this order's refId.
        this.checkTripSheet.handlePaymentEvent(event, this.orderRefId)
    }

    fun resetSheet() {
        // Puts the sheet back into its payment-wait view.
        this.checkTripSheet.showPaymentWait()
    }

    override fun clearMapMarkers() {
        super.clearMapMarkers()
        fragment.view?.findViewById<LinearLayout>(ViewIds.order_info_panel)!!.visibility = View.VISIBLE
        fragment.view?.findViewById<LinearLayout>(ViewIds.check_trip_panel)!!.visibility = View.GONE
        this.checkTripSheet.hideAllPanels()

        // Cancels any track load still running. Later scope.launch calls start as children of a
        // cancelled job, so they draw nothing.
        this.job.cancel()
    }

    /**
     * A different refId or any other state hands control back to the fragment.
     */
    override fun onOrderInfo(orderInfo: ParamRespOrderInfo) {
        // The check-trip sheet stays only while the order is in one of these states
        if (this.orderRefId == orderInfo.refId) {
            val s = this.serviceManager.appState.state
            // All three branches do the same thing. Any state outside this set falls through to
            // refreshProgressState.
            if (s == this.serviceManager.appState.CHECK_TRIP) {
                this.checkTripSheet.updateForOrderState()
                return
            }
            if (s == this.serviceManager.appState.AUTO_PAYMENT) {
                this.checkTripSheet.updateForOrderState()
                return
            }
            if (s == this.serviceManager.appState.CHECK_TRIP_ASK_PAYMENT || s == this.serviceManager.appState.CHECK_TRIP_PAYMENT_SUCCESS) {
                this.checkTripSheet.updateForOrderState()
                return
            }
        }

        fragment.refreshProgressState()
    }
}
