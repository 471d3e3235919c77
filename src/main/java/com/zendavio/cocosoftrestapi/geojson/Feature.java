package com.zendavio.cocosoftrestapi.geojson;

/**
 * A GeoJSON Feature: a point of a map layer, or the area (geo fence) of a location.
 */
public class Feature {

    /**
     * Both fields stay null when the GeoJSON object lacks them.
     */
    private Geometry geometry;
    private Properties properties;

    public Geometry getGeometry() {
        return geometry;
    }

    /**
     * @return the properties, or null
     */
    public Properties getProperties() {
        return properties;
    }
}
