// Stand-in for com.mapbox.mapboxsdk.style.layers.Layer of the Mapbox Maps SDK for Android (not served here):
// a style layer known by its id, keeping the properties set on it by name.
package com.mapbox.mapboxsdk.style.layers;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Layer {

    private final String id;
    private final Map<String, PropertyValue<?>> properties = new LinkedHashMap<>();

    protected Layer(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setProperties(PropertyValue<?>... properties) {
        for (PropertyValue<?> property : properties) {
            this.properties.put(property.name, property);
        }
    }

    /** The property set under this name (e.g. "icon-image"), or one holding null when it was never set. */
    @SuppressWarnings("unchecked")
    protected <T> PropertyValue<T> getProperty(String name) {
        PropertyValue<?> property = properties.get(name);
        return property != null ? (PropertyValue<T>) property : new PropertyValue<>(name, null);
    }
}
