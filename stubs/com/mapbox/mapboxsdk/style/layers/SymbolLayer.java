// Stand-in for com.mapbox.mapboxsdk.style.layers.SymbolLayer of the Mapbox Maps SDK for Android (not served here):
// icons drawn at the features of a source. Keeps the icon properties the app sets.
package com.mapbox.mapboxsdk.style.layers;

public class SymbolLayer extends Layer {

    private final String sourceId;

    public SymbolLayer(String layerId, String sourceId) {
        super(layerId);
        this.sourceId = sourceId;
    }

    public String getSourceId() {
        return sourceId;
    }

    public SymbolLayer withProperties(PropertyValue<?>... properties) {
        setProperties(properties);
        return this;
    }

    public PropertyValue<Float> getIconSize() {
        return getProperty("icon-size");
    }

    public PropertyValue<Float> getIconRotate() {
        return getProperty("icon-rotate");
    }

    public PropertyValue<String> getIconImage() {
        return getProperty("icon-image");
    }

    public PropertyValue<Boolean> getIconAllowOverlap() {
        return getProperty("icon-allow-overlap");
    }

    public PropertyValue<Boolean> getIconIgnorePlacement() {
        return getProperty("icon-ignore-placement");
    }
}
