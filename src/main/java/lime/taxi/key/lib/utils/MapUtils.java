package lime.taxi.key.lib.utils;

import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.UiSettings;

import lime.taxi.key.lib.service.Session;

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

    // progress
    /** The order map: north up, no tilt, no compass. */
    public static void setupUiSettings(UiSettings uiSettings) {
        uiSettings.setCompassEnabled(false);
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setTiltGesturesEnabled(false);
    }

    /** Keeps the logo (shown or not) and the attribution bottomDp above the map's bottom edge. */
    public static void setBottomMargin(UiSettings uiSettings, boolean logoEnabled, int bottomDp) {
        int px = Session.getInstance().dpToPx(bottomDp);
        uiSettings.setLogoEnabled(logoEnabled);
        uiSettings.setLogoMargins(0, 0, 0, px);
        uiSettings.setAttributionMargins(0, 0, 0, px);
    }

    // compose
    /** As {@link #setBottomMargin}, the margin in px (the order screen's bottom panel). */
    public static void applyPadding(UiSettings uiSettings, boolean logoEnabled, int bottomPadding) {
        uiSettings.setLogoEnabled(logoEnabled);
        uiSettings.setLogoMargins(0, 0, 0, bottomPadding);
        uiSettings.setAttributionMargins(0, 0, 0, bottomPadding);
    }
}
