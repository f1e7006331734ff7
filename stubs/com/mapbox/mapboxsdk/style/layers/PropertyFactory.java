// Stand-in for com.mapbox.mapboxsdk.style.layers.PropertyFactory of the Mapbox Maps SDK for Android (not served here).
// Only the factories the app calls; property names as in the style specification.
package com.mapbox.mapboxsdk.style.layers;

import android.graphics.Color;

import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.util.Locale;

/**
 * Every factory here returns a plain PropertyValue, unlike the Mapbox SDK, which returns a
 * LayoutPropertyValue for layout properties such as icon-image or line-cap and a
 * PaintPropertyValue for paint properties such as line-color or line-width.
 */
public class PropertyFactory {

    public static PropertyValue<Expression> iconSize(Expression value) {
        return new PropertyValue<>("icon-size", value);
    }

    public static PropertyValue<Expression> iconRotate(Expression value) {
        return new PropertyValue<>("icon-rotate", value);
    }

    public static PropertyValue<String> iconImage(String value) {
        return new PropertyValue<>("icon-image", value);
    }

    public static PropertyValue<Expression> iconImage(Expression value) {
        return new PropertyValue<>("icon-image", value);
    }

    public static PropertyValue<Boolean> iconAllowOverlap(Boolean value) {
        return new PropertyValue<>("icon-allow-overlap", value);
    }

    public static PropertyValue<Boolean> iconIgnorePlacement(Boolean value) {
        return new PropertyValue<>("icon-ignore-placement", value);
    }

    public static PropertyValue<String> lineColor(int value) {
        return new PropertyValue<>("line-color", String.format(Locale.US, "rgba(%d, %d, %d, %.3f)",
                Color.red(value), Color.green(value), Color.blue(value), Color.alpha(value) / 255f));
    }

    public static PropertyValue<String> lineCap(String value) {
        return new PropertyValue<>("line-cap", value);
    }

    public static PropertyValue<String> lineJoin(String value) {
        return new PropertyValue<>("line-join", value);
    }

    public static PropertyValue<Float> lineWidth(Float value) {
        return new PropertyValue<>("line-width", value);
    }

    public static PropertyValue<Float[]> lineDasharray(Float[] value) {
        return new PropertyValue<>("line-dasharray", value);
    }

    public static PropertyValue<Float> lineOpacity(Float value) {
        return new PropertyValue<>("line-opacity", value);
    }
}
