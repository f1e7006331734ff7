// Stand-in for com.mapbox.mapboxsdk.maps.Projection of the Mapbox Maps SDK for Android (not served here).
// Only getMetersPerPixelAtLatitude, computed from the map's current zoom (web-mercator, 512-dp tiles, per screen pixel).
package com.mapbox.mapboxsdk.maps;

public class Projection {

    private static final double EARTH_RADIUS_M = 6378137;

    private final MapboxMap mapboxMap;

    Projection(MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
    }

    public double getMetersPerPixelAtLatitude(double latitude) {
        double zoom = mapboxMap.getCameraPosition().zoom;
        return Math.cos(Math.toRadians(latitude)) * 2 * Math.PI * EARTH_RADIUS_M / mapboxMap.worldSizePx(zoom);
    }
}
