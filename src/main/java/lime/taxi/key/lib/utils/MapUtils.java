package lime.taxi.key.lib.utils;

import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.UiSettings;

import lime.taxi.key.lib.service.Session;

/** Small helpers for the map: its UI settings, camera fits and the end of a MapView's life. */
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

    /** The app's maps: north up, flat, no compass. */
    public static void applyMapDefaults(UiSettings uiSettings) {
        uiSettings.setCompassEnabled(false);
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setTiltGesturesEnabled(false);
    }

    /**
     * Keeps the logo and the attribution bottomDp above the map's bottom edge, clear of the panels
     * over the map; a compact map (a list row) shows neither.
     */
    public static void applyPadding(UiSettings uiSettings, boolean compact, int bottomDp) {
        int bottom = Session.getInstance().dpToPx(bottomDp);
        uiSettings.setLogoEnabled(!compact);
        uiSettings.setAttributionEnabled(!compact);
        uiSettings.setLogoMargins(0, 0, 0, bottom);
        uiSettings.setAttributionMargins(0, 0, 0, bottom);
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
}
