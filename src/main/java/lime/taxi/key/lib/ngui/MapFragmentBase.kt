/*
 * A base fragment that takes a shared map view, map container, location images and address widget
 * from its host activity when its view is created, and hides the map container again when the view
 * is destroyed. It also caches views of its own layout by id. The cache is emptied in
 * onDestroyView so that no view from a destroyed layout is returned.
 */
package lime.taxi.key.lib.ngui

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import com.mapbox.mapboxsdk.maps.MapView

import java.util.HashMap

import lime.taxi.key.lib.ngui.widgets.AddressInfoFrmFromMapWidget

abstract class MapFragmentBase : BaseFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The host activity must implement BonusBarHost, otherwise this throws before any lateinit
        // field is set.
        if (activity !is BonusBarHost) {
            throw IllegalArgumentException("Activity not implement BonusBarHost interface")
        }
        mapHolder = activity as BonusBarHost
        if (activity is MapScreen) {
            actionBarHolder = activity as MapScreen
        }
        mapView = mapHolder.mapView
        ivCurrent = mapHolder.locationImage
        flMap = mapHolder.mapContainer
        flMap.visibility = View.VISIBLE
        llAddressInfoWidget = mapHolder.addressWidget
        ivCurrentFromMap = mapHolder.backImage
        // The host's views are assigned before super.onViewCreated, so they are already set while
        // it runs.
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        flMap.visibility = View.GONE
        clearViewCache()
    }

    lateinit var mapView: MapView
    lateinit var ivCurrent: ImageView
    lateinit var flMap: FrameLayout
    lateinit var  llAddressInfoWidget: AddressInfoFrmFromMapWidget
    lateinit var ivCurrentFromMap: ImageView
    lateinit var mapHolder: BonusBarHost
    /**
     * Stays null when the activity does not implement MapScreen.
     */
    public var actionBarHolder: MapScreen? = null

    private var viewCache: HashMap<Int, View>? = null

    // Looks up views of the fragment's layout by id and caches the results.
    open fun progressTag(i: Int): View? {
        var cache = viewCache;
        if (cache == null) {
            cache = HashMap()
            viewCache = cache
        }
        var v = cache.get(i)
        if (v == null) {
            // Without a fragment view the lookup returns null and stores nothing, so a later call
            // made after the view exists still finds the view.
            val rootView = view ?: return null
            v = rootView.findViewById(i)
            cache.put(i, v)
        }
        return v
    }

    open fun clearViewCache() {
        viewCache?.clear()
    }


}
