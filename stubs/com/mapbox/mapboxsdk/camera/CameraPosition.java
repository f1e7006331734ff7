// Stand-in for com.mapbox.mapboxsdk.camera.CameraPosition of the Mapbox Maps SDK for Android (not served here):
// where the camera looks (target, zoom, tilt, bearing) and the padding of the visible area in pixels.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.Arrays;

public final class CameraPosition {

    public final LatLng target;
    public final double zoom;
    public final double tilt;
    public final double bearing;
    /** left, top, right, bottom in pixels; null keeps the map's current padding when applied. */
    public final double[] padding;

    public CameraPosition(LatLng target, double zoom, double tilt, double bearing, double[] padding) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
        this.padding = padding;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CameraPosition)) return false;
        CameraPosition other = (CameraPosition) o;
        return (target == null ? other.target == null : target.equals(other.target)) && zoom == other.zoom
                && tilt == other.tilt && bearing == other.bearing && Arrays.equals(padding, other.padding);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {target, zoom, tilt, bearing, Arrays.hashCode(padding)});
    }

    @Override
    public String toString() {
        return "Target: " + target + ", Zoom:" + zoom + ", Bearing:" + bearing + ", Tilt:" + tilt
                + ", Padding:" + Arrays.toString(padding);
    }
}
