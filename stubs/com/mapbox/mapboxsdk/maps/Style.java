// Stand-in for com.mapbox.mapboxsdk.maps.Style of the Mapbox Maps SDK for Android (not served here).
// State kept: the URI, the sources by id, the layers in drawing order (bottom first; getLayers) and the images by name.
// As in the real SDK, adding a source or layer whose id is taken, or placing a layer against a missing one, throws.
// A null image is not kept (BitmapFactory gives null for drawables that are not bitmaps).
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;

import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Style {

    private final String uri;
    private final Map<String, Source> sources = new LinkedHashMap<>();
    private final List<Layer> layers = new ArrayList<>();
    private final Map<String, Bitmap> images = new HashMap<>();
    private boolean fullyLoaded;

    Style(String uri) {
        this.uri = uri;
    }

    void onFullyLoaded() {
        fullyLoaded = true;
    }

    public boolean isFullyLoaded() {
        return fullyLoaded;
    }

    public String getUri() {
        return uri;
    }

    // ---- sources

    public List<Source> getSources() {
        return new ArrayList<>(sources.values());
    }

    public Source getSource(String id) {
        return sources.get(id);
    }

    public void addSource(Source source) {
        // A duplicate id throws IllegalStateException here, while the real Style throws its own
        // CannotAddSourceException, so code that catches only that type would not catch this one.
        if (sources.containsKey(source.getId())) {
            throw new IllegalStateException("Source " + source.getId() + " already exists");
        }
        sources.put(source.getId(), source);
    }

    public boolean removeSource(String id) {
        return sources.remove(id) != null;
    }

    // ---- layers

    public List<Layer> getLayers() {
        return new ArrayList<>(layers);
    }

    public Layer getLayer(String id) {
        int index = indexOf(id);
        return index < 0 ? null : layers.get(index);
    }

    /** Adds the layer on top of all others. */
    public void addLayer(Layer layer) {
        checkNew(layer);
        layers.add(layer);
    }

    public void addLayerBelow(Layer layer, String below) {
        checkNew(layer);
        layers.add(anchor(below), layer);
    }

    public void addLayerAbove(Layer layer, String above) {
        checkNew(layer);
        layers.add(anchor(above) + 1, layer);
    }

    public boolean removeLayer(String id) {
        int index = indexOf(id);
        if (index < 0) return false;
        layers.remove(index);
        return true;
    }

    private int indexOf(String id) {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).getId().equals(id)) return i;
        }
        return -1;
    }

    private int anchor(String id) {
        int index = indexOf(id);
        if (index < 0) throw new IllegalStateException("Layer " + id + " does not exist");
        return index;
    }

    private void checkNew(Layer layer) {
        // A duplicate layer id likewise throws IllegalStateException here, where the real Style
        // throws CannotAddLayerException.
        if (indexOf(layer.getId()) >= 0) {
            throw new IllegalStateException("Layer " + layer.getId() + " already exists");
        }
    }

    // ---- images

    public void addImage(String name, Bitmap image) {
        if (image != null) images.put(name, image);
    }

    public Bitmap getImage(String id) {
        return images.get(id);
    }

    public void removeImage(String name) {
        images.remove(name);
    }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }
}
