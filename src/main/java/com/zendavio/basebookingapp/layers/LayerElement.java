/*
 * A clustering map item for one layer feature. It holds the feature's layer id, name, description,
 * image address and position.
 */
package com.zendavio.basebookingapp.layers;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class LayerElement implements ClusterItem {

    public int getLayerId() {
        return layerId;
    }

    private int layerId;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    private String name;
    private String description;
    private String imageUrl;

    public String getImageUrl() {
        return imageUrl;
    }

    private LatLng position;

    public LayerElement(int layerId, String name, String description, LatLng position, String imageUrl) {
        this.layerId = layerId;
        this.name = name;
        this.description = description;
        this.position= position;
        this.imageUrl = imageUrl;
    }

    /**
     * Equality uses the name alone. Two elements with the same name are equal even when they come
     * from different layers or positions, and two null names are equal. hashCode matches this, so
     * sets and maps keep one entry per name.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LayerElement that = (LayerElement) o;

        return name != null ? name.equals(that.name) : that.name == null;
    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }
}
