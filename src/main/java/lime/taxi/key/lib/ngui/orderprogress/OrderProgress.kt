/*
 * Base for order-tracking map handlers, each bound to one order reference and a host fragment.
 * Subclasses react to map readiness and order updates; clearMapMarkers resets the fragment's map
 * helper when it is present.
 */
package lime.taxi.key.lib.ngui.orderprogress

import com.mapbox.mapboxsdk.maps.MapboxMap

import lime.taxi.key.lib.service.Session
import lime.taxi.taxiclient.webAPIv2.ParamRespOrderInfo

abstract class OrderProgress
    (
    parentFragment: frmOrderProgressOnMap,
    refId: String
) {

    val orderRefId: String = refId

    protected val fragment: frmOrderProgressOnMap = parentFragment

    abstract fun onMapReady(mapboxMap: MapboxMap)

    abstract fun onOrderInfo(orderInfo: ParamRespOrderInfo)

    open fun logOrderUpdate(orderInfo: ParamRespOrderInfo) {
        // Logs the runtime subclass's simple name, not the order data.
        Session.getInstance().getLogger().log(this::class.java.simpleName)
    }

    open fun clearMapMarkers() {
        fragment.getMapHelper()?.reset()
    }
}
