/*
 * Holds the parsed features of one GeoJSON collection; getFeatures hands out the stored list
 * itself.
 */
package com.zendavio.cocosoftrestapi.geojson;

import java.util.ArrayList;
import java.util.List;

/**
 * A GeoJSON FeatureCollection.
 */
public class FeatureCollection {

    private ArrayList<Feature> features;

    public List<Feature> getFeatures() {
        return features;
    }
}
