package com.zendavio.cocosoftrestapi.geojson;

/**
 * The properties of a {@link Feature}: title, description and image of a layer element, or the location of a
 * geo fence.
 */
public class Properties {

    private String title;
    private String description;
    private String imageUrl;
    /**
     * Boxed: null on layer elements, set on geo fence features as GetGeoFences describes.
     */
    private Integer locationId;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Integer getLocationId() {
        return locationId;
    }
}
