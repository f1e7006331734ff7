// Stand-in for com.mapbox.mapboxsdk.annotations.Polyline of the Mapbox Maps SDK for Android (not served here):
// a line annotation added with MapboxMap.addPolyline; keeps its points, colour and width.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<LatLng> points;
    private final int color;
    private final float width;

    Polyline(List<LatLng> points, int color, float width) {
        this.points = new ArrayList<>(points);
        this.color = color;
        this.width = width;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }
}
