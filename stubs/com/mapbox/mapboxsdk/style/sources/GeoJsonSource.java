// Stand-in for com.mapbox.mapboxsdk.style.sources.GeoJsonSource of the Mapbox Maps SDK for Android (not served here).
// Keeps the features last set (geojson types of com.mapbox.mapboxsdk:mapbox-sdk-geojson); read them
// with querySourceFeatures(null).
package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.util.ArrayList;
import java.util.List;

public class GeoJsonSource extends Source {

    private List<Feature> features = new ArrayList<>();

    public GeoJsonSource(String id) {
        super(id);
    }

    public GeoJsonSource(String id, FeatureCollection features) {
        super(id);
        setGeoJson(features);
    }

    public void setGeoJson(Feature feature) {
        List<Feature> list = new ArrayList<>();
        list.add(feature);
        features = list;
    }

    public void setGeoJson(FeatureCollection featureCollection) {
        List<Feature> list = featureCollection == null ? null : featureCollection.features();
        features = list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /** The features held; this stand-in evaluates no filter, so pass null. */
    public List<Feature> querySourceFeatures(Expression filter) {
        // The SDK filters the source's features by the expression; this throws on any filter and
        // returns exactly the features last set.
        if (filter != null) throw new UnsupportedOperationException("filters are not evaluated by this stand-in");
        return new ArrayList<>(features);
    }
}
