package lime.taxi.key.lib.utils;

import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;

/** Small helpers for the map: camera fits and the end of a MapView's life. */
public final class MapUtils {

    private MapUtils() {
    }

    /** A camera update that shows bounds with the same padding on every side. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return CameraUpdateFactory.newLatLngBounds(bounds, padding, padding, padding, padding);
    }

    /** Ends the map's life with its host (from the host's onDestroy); a map already destroyed is left alone. */
    public static void releaseMap(MapView mapView) {
        if (mapView != null && !mapView.isDestroyed()) {
            mapView.onDestroy();
        }
    }
}
