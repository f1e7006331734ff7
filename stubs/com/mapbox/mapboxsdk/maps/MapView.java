// Stand-in for com.mapbox.mapboxsdk.maps.MapView of the Mapbox Maps SDK for Android (a map renderer that no registry
// serves here). A plain FrameLayout, usable from XML layouts, that draws only a background colour.
// State kept: the one MapboxMap (camera, style, polylines), whether the map is ready and whether it is destroyed.
// The map gets ready on the main looper's next turn after construction; getMapAsync queues callbacks until then and
// afterwards calls back at once on the main thread (posting from other threads), as the real SDK does. After
// onDestroy no callback runs. A one-finger drag scrolls the camera (MapboxMap.scrollBy) as the real gestures do.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapView extends FrameLayout {

    private static final int BACKGROUND_COLOR = 0xFFEAE6DF;
    private static final String STATE_CAMERA = "mapbox_cameraPosition";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
    private final List<OnCameraDidChangeListener> cameraDidChangeListeners = new CopyOnWriteArrayList<>();
    private final List<OnCameraIsChangingListener> cameraIsChangingListeners = new CopyOnWriteArrayList<>();
    private final MapboxMap mapboxMap;
    private boolean mapReady;
    private boolean destroyed;
    private float lastTouchX;
    private float lastTouchY;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The attributes go only to FrameLayout. The map attributes that the real MapView reads from
     * XML into its options, such as the starting camera, are ignored here. So the camera always
     * starts at latitude 0, longitude 0, zoom 0 unless onCreate restores a saved one.
     */
    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(BACKGROUND_COLOR);
        mapboxMap = new MapboxMap(this);
        mainHandler.post(this::onMapReady);
    }

    private void onMapReady() {
        List<OnMapReadyCallback> callbacks;
        synchronized (pendingCallbacks) {
            if (destroyed) return;
            mapReady = true;
            callbacks = new ArrayList<>(pendingCallbacks);
            pendingCallbacks.clear();
        }
        for (OnMapReadyCallback callback : callbacks) {
            if (!destroyed) callback.onMapReady(mapboxMap);
        }
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        synchronized (pendingCallbacks) {
            if (destroyed) return;
            if (!mapReady) {
                pendingCallbacks.add(callback);
                return;
            }
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.onMapReady(mapboxMap);
        } else {
            mainHandler.post(() -> {
                if (!destroyed) callback.onMapReady(mapboxMap);
            });
        }
    }

    /** Restores the camera saved by onSaveInstanceState. */
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_CAMERA)) {
            double[] c = savedInstanceState.getDoubleArray(STATE_CAMERA);
            mapboxMap.restoreCamera(new CameraPosition(new LatLng(c[0], c[1]), c[2], c[3], c[4], null));
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition c = mapboxMap.getCameraPosition();
        outState.putDoubleArray(STATE_CAMERA,
                new double[] {c.target.getLatitude(), c.target.getLongitude(), c.zoom, c.tilt, c.bearing});
    }

    // Nothing renders, so starting, pausing and memory trimming have nothing to do.
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        synchronized (pendingCallbacks) {
            destroyed = true;
            pendingCallbacks.clear();
        }
        mapboxMap.onDestroy();
        mainHandler.removeCallbacksAndMessages(null);
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public void addOnCameraDidChangeListener(OnCameraDidChangeListener listener) {
        cameraDidChangeListeners.add(listener);
    }

    public void removeOnCameraDidChangeListener(OnCameraDidChangeListener listener) {
        cameraDidChangeListeners.remove(listener);
    }

    public void addOnCameraIsChangingListener(OnCameraIsChangingListener listener) {
        cameraIsChangingListeners.add(listener);
    }

    public void removeOnCameraIsChangingListener(OnCameraIsChangingListener listener) {
        cameraIsChangingListeners.remove(listener);
    }

    void dispatchCameraIsChanging() {
        for (OnCameraIsChangingListener listener : cameraIsChangingListeners) {
            listener.onCameraIsChanging();
        }
    }

    void dispatchCameraDidChange(boolean animated) {
        for (OnCameraDidChangeListener listener : cameraDidChangeListeners) {
            listener.onCameraDidChange(animated);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a one-finger drag pans here. The real MapView also zooms on pinch and double tap
        // and rotates and tilts with two fingers, and none of that reaches the camera in this
        // stub. With two fingers down, moves follow only the first pointer, since getX and getY
        // read pointer index 0.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                mapboxMap.scrollBy(event.getX() - lastTouchX, event.getY() - lastTouchY);
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    public interface OnCameraDidChangeListener {
        void onCameraDidChange(boolean animated);
    }

    public interface OnCameraIsChangingListener {
        void onCameraIsChanging();
    }
}
