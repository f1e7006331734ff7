// Stand-in for com.mapbox.mapboxsdk.style.layers.LineLayer of the Mapbox Maps SDK for Android (not served here):
// a line drawn along the features of a source. Keeps the line properties the app sets.
package com.mapbox.mapboxsdk.style.layers;

public class LineLayer extends Layer {

    private final String sourceId;

    public LineLayer(String layerId, String sourceId) {
        super(layerId);
        this.sourceId = sourceId;
    }

    public String getSourceId() {
        return sourceId;
    }

    public LineLayer withProperties(PropertyValue<?>... properties) {
        setProperties(properties);
        return this;
    }

    /** As "rgba(r, g, b, a)". */
    public PropertyValue<String> getLineColor() {
        return getProperty("line-color");
    }

    public PropertyValue<String> getLineCap() {
        return getProperty("line-cap");
    }

    public PropertyValue<String> getLineJoin() {
        return getProperty("line-join");
    }

    public PropertyValue<Float> getLineWidth() {
        return getProperty("line-width");
    }

    public PropertyValue<Float[]> getLineDasharray() {
        return getProperty("line-dasharray");
    }

    public PropertyValue<Float> getLineOpacity() {
        return getProperty("line-opacity");
    }
}
