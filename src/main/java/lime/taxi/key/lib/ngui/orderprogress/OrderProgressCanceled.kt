/*
 * Shows a cancelled order: the cancel reason, a single button that starts a new order, and the
 * order's address points on the map. Construction runs logOrderUpdate with the session's current
 * order data. That call sets up the panel and map, then calls onOrderInfo, which keeps the screen
 * only while the refId matches and the session state equals CANCEL_ORDER. clearMapMarkers undoes
 * the visibility changes and resets the map helper's last coordinate.
 */
package lime.taxi.key.lib.ngui.orderprogress

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.mapbox.mapboxsdk.maps.MapboxMap
import lime.taxi.key.id52.R
import lime.taxi.key.lib.ngui.utils.debounce.setDebouncedClickListener
import lime.taxi.key.lib.ngui.widgets.FabWithTextWidget
import android.support.v4.content.ContextCompat
import lime.taxi.key.lib.service.Session
import lime.taxi.key.lib.service.state.AppState
import lime.taxi.taxiclient.webAPIv2.ParamRespOrderInfo
import lime.taxi.key.id52.R.id as ViewIds

class OrderProgressCanceled(private val parentFragment: frmOrderProgressOnMap, refId: String) : OrderProgress(parentFragment, refId) {
    private val orderManager: Session = Session.getInstance()

    /**
     * orderState is declared below, but it is a getter with no backing field, so reading it during
     * init is fine; orderManager, however, must stay above this block.
     */
    init {
        logOrderUpdate(orderManager.appState.displayDataIfCorrectState)
    }

    private val orderState: AppState
        get() {
            return orderManager.appState.state
        }

    override fun logOrderUpdate(orderInfo: ParamRespOrderInfo) {
        super.logOrderUpdate(orderInfo)

        val fragment = parentFragment

        fragment.view?.findViewById<LinearLayout>(ViewIds.llCanceledPanel)!!.visibility = View.VISIBLE
        fragment.view?.findViewById<TextView>(ViewIds.tvCanceledTitle)!!.visibility = View.VISIBLE
        // The reason goes into two views: tvCancelReason keeps its current visibility, while
        // tvCancelReasonInfo is also made visible.
        fragment.view?.findViewById<TextView>(ViewIds.tvCancelReason)!!.text = orderInfo.cancel_reason
        fragment.view?.findViewById<TextView>(ViewIds.tvCancelReasonInfo)!!.apply {
            visibility = View.VISIBLE
            text = orderInfo.cancel_reason
        }
        fragment.view?.findViewById<LinearLayout>(ViewIds.llFabContainer)!!.apply {
            // Clearing first keeps repeated logOrderUpdate calls from stacking several buttons.
            removeAllViews()
            addView(FabWithTextWidget(context, null).apply {
                this.setBtnName(context.getString(R.string.canceled_order_fab_confirm))
                this.setIcon(R.drawable.ic_order_canceled, null)
                this.setBtnBackgroundTintList(ContextCompat.getColor(context, R.color.theme_button))
                // A click starts a new order through createOrder(false) on the session's app
                // state.
                findViewById<LinearLayout>(ViewIds.llContainer).setDebouncedClickListener { orderManager.appState.createOrder(false) }
            })
        }

        fragment.view?.findViewById<LinearLayout>(ViewIds.llOrderButtons)!!.visibility = View.GONE

        // Points are set in the map callback, which may run after onOrderInfo below.
        fragment.mapView.getMapAsync {

            fragment.getMapHelper()?.let {
                // Points are drawn only if the first address has a coordinate, and later addresses
                // without one are skipped. For example, A(coord), B(null), C(coord) gives [A, C],
                // while a first address with a null coord draws nothing.
                if (orderInfo.addressList != null && orderInfo.addressList.size > 0 && orderInfo.addressList[0].coord != null) {
                    val cancelPoints = ArrayList<com.mapbox.geojson.Point>()
                    for (addressInfo in orderInfo.addressList) {
                        val coord = addressInfo.coord ?: continue
                        cancelPoints.add(com.mapbox.geojson.Point.fromLngLat(coord.lon,
                            coord.lat))
                    }
                    it.setAddressPoints(cancelPoints)
                }
            }
        }
        onOrderInfo(orderInfo)
    }

    override fun onMapReady(mapboxMap: MapboxMap) {
    }

    /**
     * Undoes logOrderUpdate's visibility changes: the order buttons show again, and the cancel
     * panel, title and reason info are hidden. The tvCancelReason text is left as set.
     */
    override fun clearMapMarkers() {
        super.clearMapMarkers()
        val fragment = parentFragment
        fragment.getMapHelper()?.resetLastCoord()

        fragment.view?.findViewById<LinearLayout>(ViewIds.llCanceledPanel)!!.visibility = View.GONE
        fragment.view?.findViewById<LinearLayout>(ViewIds.llOrderButtons)!!.visibility = View.VISIBLE
        fragment.view?.findViewById<TextView>(ViewIds.tvCancelReasonInfo)!!.visibility = View.GONE
        fragment.view?.findViewById<TextView>(ViewIds.tvCanceledTitle)!!.visibility = View.GONE
    }

    override fun onOrderInfo(orderInfo: ParamRespOrderInfo) {
        if (orderRefId == orderInfo.refId) {
            // The screen stays while the order is cancelled. Any other state is handed back to the
            // fragment.
            if (orderState == orderManager.appState.CANCEL_ORDER) {

            } else {
                parentFragment.refreshProgressState()
            }
        } else {
            // Data for another order also hands control back to the fragment.
            parentFragment.refreshProgressState()
        }
    }
}
