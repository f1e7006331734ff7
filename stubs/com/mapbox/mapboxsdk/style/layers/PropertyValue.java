// Stand-in for com.mapbox.mapboxsdk.style.layers.PropertyValue of the Mapbox Maps SDK for Android (not served here):
// one named layer property and its value (a constant or an Expression).
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.util.Arrays;

public class PropertyValue<T> {

    public final String name;
    public final T value;

    public PropertyValue(String name, T value) {
        this.name = name;
        this.value = value;
    }

    public boolean isExpression() {
        return value instanceof Expression;
    }

    @Override
    public String toString() {
        return name + ": " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : String.valueOf(value));
    }
}
