/*
 * Pairs a Layer with the elements loaded for it; equality and hashing use the layer alone.
 */
package com.zendavio.basebookingapp.layers;

import java.util.ArrayList;

/**
 * The elements loaded for one layer. Equal by layer, so the cache keeps one entry per layer.
 */
public class LayerData {

    private Layer layer;
    private ArrayList<LayerElement> layerElements;

    public LayerData(Layer layer, ArrayList<LayerElement> layerElements) {
        this.layer = layer;
        this.layerElements = layerElements;
    }

    public Layer getLayer() {
        return layer;
    }

    public ArrayList<LayerElement> getLayerElements() {
        return layerElements;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LayerData that = (LayerData) o;

        // The element lists are not compared, so data for the same layer counts as equal even when
        // the elements differ.
        return layer != null ? layer.equals(that.layer) : that.layer == null;
    }

    @Override
    public int hashCode() {
        // Built from the layer only, matching equals; a null layer hashes to 0.
        return layer != null ? layer.hashCode() : 0;
    }
}
