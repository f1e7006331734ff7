// Stand-in for com.mapbox.mapboxsdk.maps.MapboxMap of the Mapbox Maps SDK for Android (a map renderer that no registry
// serves here). Draws nothing. State kept: the camera (target, zoom, padding; getCameraPosition), the
// style (getStyle: null until setStyle has loaded it), the max zoom, the UiSettings and the polylines (getPolylines).
// Camera updates are applied to the kept camera at once. moveCamera tells the MapView's OnCameraDidChangeListeners
// (animated=false) and posts CancelableCallback.onFinish; animateCamera/easeCamera tell the OnCameraIsChangingListeners
// at once and, after the given duration on the main looper, the OnCameraDidChangeListeners (animated=true) and
// onFinish. A new camera change cancels one still running (onCancel). setStyle loads on the main looper's next turn.
// Projection and the bounds camera use web-mercator with 512-dp tiles, as the real SDK does.
package com.mapbox.mapboxsdk.maps;

import android.os.Handler;
import android.os.Looper;

import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public final class MapboxMap {

    static final double TILE_SIZE = 512;
    private static final double MAX_LATITUDE = 85.05112878;
    private static final int DEFAULT_ANIMATION_MS = 300;

    private final MapView mapView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection = new Projection(this);
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0, 0, 0, new double[4]);
    private double maxZoom = 25.5;
    private Style style;
    private Runnable runningTransition;
    private CancelableCallback runningCallback;

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
    }

    // ---- style

    /** The loaded style, or null while none has been set or loaded. */
    public Style getStyle() {
        return style != null && style.isFullyLoaded() ? style : null;
    }

    /** Replaces the style with an empty one for this URI, loaded on the main looper's next turn. */
    public void setStyle(String uri, final Style.OnStyleLoaded callback) {
        // The new style is empty, because nothing is fetched or parsed from the URI. After loading
        // it has only the sources, layers and images the app adds itself. The real SDK also loads
        // the sources and layers that the style document at the URI defines.
        final Style newStyle = new Style(uri);
        style = newStyle;
        handler.post(() -> {
            if (style != newStyle || mapView.isDestroyed()) return;
            newStyle.onFullyLoaded();
            if (callback != null) callback.onStyleLoaded(newStyle);
        });
    }

    // ---- camera

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public Projection getProjection() {
        return projection;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMaxZoomPreference(double maxZoomPreference) {
        maxZoom = maxZoomPreference;
        if (cameraPosition.zoom > maxZoom) restoreCamera(cameraPosition);
    }

    public double getMaxZoomLevel() {
        return maxZoom;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        CameraPosition c = cameraPosition;
        cameraPosition = new CameraPosition(c.target, c.zoom, c.tilt, c.bearing, new double[] {left, top, right, bottom});
    }

    /** left, top, right, bottom in pixels. */
    public int[] getPadding() {
        double[] p = cameraPosition.padding;
        return new int[] {(int) p[0], (int) p[1], (int) p[2], (int) p[3]};
    }

    public void moveCamera(CameraUpdate update) {
        moveCamera(update, null);
    }

    public void moveCamera(CameraUpdate update, final CancelableCallback callback) {
        cancelTransitions();
        apply(update);
        mapView.dispatchCameraDidChange(false);
        if (callback != null) {
            handler.post(() -> {
                if (!mapView.isDestroyed()) callback.onFinish();
            });
        }
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, DEFAULT_ANIMATION_MS, null);
    }

    public void animateCamera(CameraUpdate update, int durationMs) {
        animateCamera(update, durationMs, null);
    }

    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        cancelTransitions();
        // The end camera is set before any listener runs, so getCameraPosition gives the target
        // for the whole duration, and isChanging fires only once. The real SDK moves the camera
        // frame by frame and reports each step as it goes.
        apply(update);
        mapView.dispatchCameraIsChanging();
        runningCallback = callback;
        runningTransition = new Runnable() {
            @Override
            public void run() {
                if (runningTransition != this) return;
                runningTransition = null;
                runningCallback = null;
                mapView.dispatchCameraDidChange(true);
                if (callback != null) callback.onFinish();
            }
        };
        handler.postDelayed(runningTransition, Math.max(0, durationMs));
    }

    public void easeCamera(CameraUpdate update, int durationMs) {
        animateCamera(update, durationMs, null);
    }

    /** Moves the map content by x, y pixels (a drag to the right shows what lies to the west). */
    public void scrollBy(float x, float y) {
        cancelTransitions();
        CameraPosition c = cameraPosition;
        double worldSize = worldSizePx(c.zoom);
        double mx = mercatorX(c.target.getLongitude()) - x / worldSize;
        double my = mercatorY(c.target.getLatitude()) - y / worldSize;
        mx = mx - Math.floor(mx);
        my = Math.max(0, Math.min(1, my));
        cameraPosition = new CameraPosition(new LatLng(latitude(my), longitude(mx)), c.zoom, c.tilt, c.bearing, c.padding);
        mapView.dispatchCameraIsChanging();
        mapView.dispatchCameraDidChange(false);
    }

    /**
     * The camera that shows the whole bounds inside the map less the padding (pixels): the bounds' mercator centre
     * and the largest zoom that fits both sides. A map not yet laid out counts as one tile square.
     */
    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding) {
        float density = mapView.getResources().getDisplayMetrics().density;
        double width = (mapView.getWidth() - padding[0] - padding[2]) / density;
        double height = (mapView.getHeight() - padding[1] - padding[3]) / density;
        if (width <= 0 || height <= 0) {
            width = TILE_SIZE;
            height = TILE_SIZE;
        }
        double west = mercatorX(bounds.getLonWest());
        double east = mercatorX(bounds.getLonEast());
        double north = mercatorY(bounds.getLatNorth());
        double south = mercatorY(bounds.getLatSouth());
        double zoom = Math.min(log2(width / (TILE_SIZE * (east - west))), log2(height / (TILE_SIZE * (south - north))));
        LatLng center = new LatLng(latitude((north + south) / 2), longitude((west + east) / 2));
        CameraPosition c = cameraPosition;
        return new CameraPosition(center, clampZoom(zoom), c.tilt, c.bearing,
                new double[] {padding[0], padding[1], padding[2], padding[3]});
    }

    void restoreCamera(CameraPosition position) {
        apply(map -> position);
    }

    private void apply(CameraUpdate update) {
        CameraPosition next = update.getCameraPosition(this);
        CameraPosition c = cameraPosition;
        cameraPosition = new CameraPosition(next.target != null ? next.target : c.target, clampZoom(next.zoom),
                next.tilt, next.bearing, next.padding != null ? next.padding.clone() : c.padding);
    }

    private void cancelTransitions() {
        if (runningTransition == null) return;
        handler.removeCallbacks(runningTransition);
        CancelableCallback callback = runningCallback;
        runningTransition = null;
        runningCallback = null;
        if (callback != null) callback.onCancel();
    }

    void onDestroy() {
        runningTransition = null;
        runningCallback = null;
        handler.removeCallbacksAndMessages(null);
    }

    private double clampZoom(double zoom) {
        if (Double.isNaN(zoom)) return cameraPosition.zoom;
        return Math.max(0, Math.min(maxZoom, zoom));
    }

    double worldSizePx(double zoom) {
        return TILE_SIZE * Math.pow(2, zoom) * mapView.getResources().getDisplayMetrics().density;
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    private static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double longitude(double mercatorX) {
        return mercatorX * 360 - 180;
    }

    private static double latitude(double mercatorY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * mercatorY))));
    }

    // ---- annotations

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = options.getPolyline();
        polylines.add(polyline);
        return polyline;
    }

    public void removePolyline(Polyline polyline) {
        polylines.remove(polyline);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    /** Removes all annotations (here: the polylines); the style's sources and layers stay. */
    public void clear() {
        polylines.clear();
    }

    public interface CancelableCallback {
        void onCancel();

        void onFinish();
    }
}
