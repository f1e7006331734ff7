/*
 * Callbacks for reacting to updated order info, a pause, and the Mapbox map becoming ready.
 */
package lime.taxi.key.lib.ngui.orderprogress

import com.mapbox.mapboxsdk.maps.MapboxMap
import lime.taxi.taxiclient.webAPIv2.ParamRespOrderInfo

public interface OrderProgressListener
{
    fun onOrderInfoUpdated(orderInfo: ParamRespOrderInfo)
    fun onPause()
    fun onMapReady(mapboxMap: MapboxMap)
}
