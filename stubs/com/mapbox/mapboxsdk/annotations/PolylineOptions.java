// Stand-in for com.mapbox.mapboxsdk.annotations.PolylineOptions of the Mapbox Maps SDK for Android (not served here):
// builds a Polyline (points, colour, width; defaults as in the real SDK: black, 10 px wide).
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

    private final List<LatLng> points = new ArrayList<>();
    private int color = 0xFF000000;
    private float width = 10;

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            this.points.add(point);
        }
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public Polyline getPolyline() {
        return new Polyline(points, color, width);
    }
}
