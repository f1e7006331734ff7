/*
 * Gives other code access to a map view, the frame holding it and the controls drawn over the map,
 * without depending on the host's class.
 */
package lime.taxi.key.lib.ngui

import android.support.design.widget.FloatingActionButton
import android.widget.FrameLayout
import android.widget.ImageView
import com.mapbox.mapboxsdk.maps.MapView
import lime.taxi.key.lib.ngui.widgets.AddressInfoFrmFromMapWidget

interface BonusBarHost {
    val backImage: ImageView
    val actionButton: FloatingActionButton
    val addressWidget: AddressInfoFrmFromMapWidget
    val locationImage: ImageView
    val zoomInImage: ImageView
    val mapView: MapView
    val mapContainer: FrameLayout
}
