package lime.taxi.key.lib.ngui.orderprogress

import android.view.View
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
import lime.taxi.key.lib.service.AppServices
import lime.taxi.key.lib.service.order.workflow.events.PaymentEvent
import lime.taxi.key.lib.service.order.workflow.states.completion.CheckTripConfirmState
import lime.taxi.key.lib.service.order.workflow.states.completion.CheckTripState
import lime.taxi.key.lib.service.order.workflow.states.trip.auto.TripFinishedState
import lime.taxi.key.lib.utils.Logger
import lime.taxi.taxiclient.webAPIv2.ParamRespOrderInfo
import lime.taxi.taxiclient.webAPIv2.ParamRespTrackData
import ui.app.common.res.ViewIds

class OrderProgressCheckTrip(parentFragment: frmOrderProgressOnMap, refId: String) : OrderProgress(parentFragment, refId) {
    private val logger = Logger.getLogger()
    /**
     * SupervisorJob means a failed track load does not cancel this job, so later launches on the
     * scope still run.
     */
    private val job = SupervisorJob()
    /**
     * Each access builds a new scope, but every scope shares the job, so cancelling the job stops
     * everything launched through any of them.
     */
    private val scope: CoroutineScope
        get() = CoroutineScope(Dispatchers.IO + job)
    private val serviceManager = AppServices.getInstance()
    private var checkTripSheet = BottomSheetCheckTrip(parentFragment)
    /**
     * The sheet view must already be in the fragment's layout when this object is built; otherwise
     * the '!!' throws.
     */
    private var bottomSheetBehavior = BottomSheetBehavior.from<View>(parentFragment.x()?.findViewById(ViewIds.bottom_sheet_confirm)!!)

    /**
     * This must stay below the property initialisers because start() uses checkTripSheet and
     * bottomSheetBehavior.
     */
    init {
        start(this.serviceManager.getOrderStorage().getOrderInfo(refId))
    }

    override fun start(orderInfo: ParamRespOrderInfo) {
        super.start(orderInfo)

        fragment.x()?.findViewById<LinearLayout>(ViewIds.order_info_panel)!!.visibility = View.GONE
        fragment.x()?.findViewById<LinearLayout>(ViewIds.check_trip_panel)!!.visibility = View.VISIBLE

        this.bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED

        fragment.setOrderControlsVisible(false)

        // Keep the sheet expanded: snap it back as soon as the user starts dragging it
        this.bottomSheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                    this@OrderProgressCheckTrip.bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }

        })

        onOrderInfo(orderInfo)

        fragment.runOnMapReady {
            fragment.getMapHelper()?.showRoute(orderInfo.addressList)
        }
        // Load the recorded track in the background, then draw it on the main thread
        this.scope.launch {
            var trackData: ParamRespTrackData? = null
            try {
                trackData = this@OrderProgressCheckTrip.serviceManager.getTrackData(orderInfo.refId, null)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logger.error("Exception while updating track", e)
            }
            // If the load failed, trackData stays null and showTrack gets an empty list, so the
            // route is still drawn.
            withContext(Dispatchers.Main) {
                fragment.runOnMapReady {
                    fragment.getMapHelper()?.showTrack(orderInfo.addressList, trackData?.coords ?: emptyList())
                }
            }
        }
    }

    override fun onMapReady(mapboxMap: MapboxMap) {

    }

    fun handleEvent(event: PaymentEvent) {
        this.checkTripSheet.onPaymentEvent(event, this.orderRefId)
    }

    fun resetSheet() {
        this.checkTripSheet.showPaymentWait()
    }

    override fun clearMapMarkers() {
        super.clearMapMarkers()
        fragment.x()?.findViewById<LinearLayout>(ViewIds.order_info_panel)!!.visibility = View.VISIBLE
        fragment.x()?.findViewById<LinearLayout>(ViewIds.check_trip_panel)!!.visibility = View.GONE
        this.checkTripSheet.hideAllPanels()

        // The job stays cancelled after this, so any later launch on scope never runs and a
        // pending track is not drawn.
        this.job.cancel()
    }

    /**
     * A different refId, a missing state or any other state hands control back to the fragment.
     */
    override fun onOrderInfo(orderInfo: ParamRespOrderInfo) {
        // The check-trip sheet stays only while the order is in one of these states
        if (this.orderRefId == orderInfo.refId) {
            val s = this.serviceManager.getOrderState(this.orderRefId)
            if (s != null && s.isInState(CheckTripState::class.java)) {
                this.checkTripSheet.updateForOrderState()
                return
            }
            if(this.serviceManager.getOrderState(this.orderRefId)?.isInState(TripFinishedState::class.java) == true) {
                this.checkTripSheet.updateForOrderState()
                return
            }
            if(this.serviceManager.getOrderState(this.orderRefId)?.isInState(CheckTripConfirmState::class.java) == true) {
                this.checkTripSheet.updateForOrderState()
                return
            }
        }

        fragment.updateOrderProgress(this.orderRefId)
    }
}
