// Stand-in for com.mapbox.mapboxsdk.camera.CameraUpdate of the Mapbox Maps SDK for Android (not served here):
// a camera change, worked out against the map's camera when it is applied.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.maps.MapboxMap;

public interface CameraUpdate {

    CameraPosition getCameraPosition(MapboxMap mapboxMap);
}
