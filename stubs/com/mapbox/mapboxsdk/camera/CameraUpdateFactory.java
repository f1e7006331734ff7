// Stand-in for com.mapbox.mapboxsdk.camera.CameraUpdateFactory of the Mapbox Maps SDK for Android (not served here).
// Only the factories the app calls. Each update keeps what it does not set from the map's camera;
// the bounds updates compute a real centre and zoom from the map's size (MapboxMap.getCameraForLatLngBounds).
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return map -> {
            CameraPosition c = map.getCameraPosition();
            return new CameraPosition(latLng, c.zoom, c.tilt, c.bearing, null);
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final double zoom) {
        return map -> {
            CameraPosition c = map.getCameraPosition();
            return new CameraPosition(latLng, zoom, c.tilt, c.bearing, null);
        };
    }

    /** Centres on latLng inside the area left free by the padding (pixels). */
    public static CameraUpdate newLatLngPadding(final LatLng latLng, double left, double top, double right, double bottom) {
        final double[] padding = {left, top, right, bottom};
        return map -> {
            CameraPosition c = map.getCameraPosition();
            return new CameraPosition(latLng, c.zoom, c.tilt, c.bearing, padding);
        };
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return newLatLngBounds(bounds, padding, padding, padding, padding);
    }

    /** The centre and the largest zoom that show the whole bounds inside the padded area (pixels). */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, int paddingLeft, int paddingTop,
                                               int paddingRight, int paddingBottom) {
        final int[] padding = {paddingLeft, paddingTop, paddingRight, paddingBottom};
        return map -> map.getCameraForLatLngBounds(bounds, padding);
    }

    public static CameraUpdate zoomTo(final double zoom) {
        return map -> {
            CameraPosition c = map.getCameraPosition();
            return new CameraPosition(c.target, zoom, c.tilt, c.bearing, null);
        };
    }
}
