/*
 * Shows one finished order on the history row layout. The order arrives as a Jackson JSON string
 * in the fragment arguments and is read back in onCreateView, where it fills the date, status and
 * joined addresses and starts a TrackDataTask for its refId. When that task finishes, its track
 * coordinates become LatLngs, and MapRouteHelper draws them once the Mapbox map and its style are
 * loaded. The MapView is created in onCreateView and every later lifecycle callback is forwarded
 * to it, so the view must exist before onStart.
 */
package lime.taxi.key.lib.ngui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import lime.taxi.key.id52.R
import lime.taxi.key.lib.ngui.map.MapRouteHelper
import lime.taxi.key.lib.service.task.TrackDataTask
import lime.taxi.taxiclient.webAPIv2.ParamRespOrderInfo

/**
 * One past order, opened from the trip history or a trip's feedback: its end date, status and
 * addresses as the history row shows them, and the route driven on the map. The order travels in
 * the arguments as JSON.
 */
class OrderInfoFragment : BaseFragment() {

    companion object FACTORY {
        private const val ORDER_INFO_KEY = "order_info"

        fun newInstance(orderInfo: ParamRespOrderInfo): OrderInfoFragment {
            val args = Bundle()
            // Storing the order as a JSON string keeps it in the Bundle across fragment
            // re-creation; onCreateView reads it back under the same key.
            args.putString(ORDER_INFO_KEY, ObjectMapper().writeValueAsString(orderInfo))
            val fragment = OrderInfoFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var mapView: MapView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.trip_history_item_map, container, false)
        // Unknown properties are ignored on reading, so JSON fields with no matching property do
        // not make the read fail.
        val orderInfo = ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .readValue(arguments!!.getString(ORDER_INFO_KEY), ParamRespOrderInfo::class.java)
        v.findViewById<TextView>(R.id.tvTitle).text = formatters.dateFormat.format(orderInfo.endtime)
        v.findViewById<TextView>(R.id.tvTripStatus).text = orderInfo.tripStatus
        // Two addresses A and B show as "A → B"; an empty list gives an empty text.
        v.findViewById<TextView>(R.id.tvAddress).text = orderInfo.addressList.joinToString(" → ") { it.address }
        v.findViewById<View>(R.id.llOption).visibility = View.GONE
        v.findViewById<View>(R.id.llHaveDialog).visibility = View.GONE
        mapView = v.findViewById(R.id.mapView)
        // The MapView gets onCreate with the saved state before any of the forwarded onStart or
        // onResume calls.
        mapView.onCreate(savedInstanceState)
        runTask(TrackDataTask(orderInfo.refId))
        return v
    }

    override fun onTaskFinished(taskId: Int, task: Runnable) {
        if (task is TrackDataTask) {
            // With no track data or no coords, points is null, and that null is handed to
            // drawRoute as it is.
            val points = task.trackData?.coords?.map { LatLng(it.lat, it.lon) }
            // The route is drawn only after both the map and its style are ready, because Mapbox
            // layers need a loaded style.
            mapView.getMapAsync { map ->
                map.setStyle(getString(R.string.mapbox_lime_styleUrl)) { MapRouteHelper(mapView).drawRoute(points) }
            }
        }
        super.onTaskFinished(taskId, task)
    }

    override fun onStart() {
        super.onStart()
        mapView.onStart()
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onPause() {
        mapView.onPause()
        super.onPause()
    }

    override fun onStop() {
        mapView.onStop()
        super.onStop()
    }

    override fun onDestroyView() {
        // The map is ended in onDestroyView rather than in onDestroy because the MapView belongs
        // to the view that goes away here.
        mapView.onDestroy()
        super.onDestroyView()
    }
}
