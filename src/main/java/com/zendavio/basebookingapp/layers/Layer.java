package com.zendavio.basebookingapp.layers;

/**
 * A map layer from the asset layers.json: a GeoJSON source plus the names of its title string and
 * placeholder drawable. Equal by value, because cached copies are compared with freshly parsed
 * ones.
 */
public class Layer {

    private int id;
    private String url;
    private String titleName;
    private String imagePlaceholderName;
    private boolean defaultActiveInNewReservation;

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The name of a string resource, resolved at run time.
     */
    public String getTitleName() {
        return titleName;
    }

    /**
     * The name of a drawable resource, resolved at run time.
     */
    public String getImagePlaceholderName() {
        return imagePlaceholderName;
    }

    public boolean isDefaultActiveInNewReservation() {
        return defaultActiveInNewReservation;
    }

    /**
     * All five fields take part, so a layer whose json entry changed in any field no longer equals
     * its cached copy.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Layer layer = (Layer) o;

        if (id != layer.id) return false;
        if (defaultActiveInNewReservation != layer.defaultActiveInNewReservation) return false;
        if (url != null ? !url.equals(layer.url) : layer.url != null) return false;
        if (titleName != null ? !titleName.equals(layer.titleName) : layer.titleName != null) return false;
        return imagePlaceholderName != null ? imagePlaceholderName.equals(layer.imagePlaceholderName) : layer.imagePlaceholderName == null;
    }

    /**
     * Uses the same fields as equals, as hashed collections require.
     */
    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + (titleName != null ? titleName.hashCode() : 0);
        result = 31 * result + (imagePlaceholderName != null ? imagePlaceholderName.hashCode() : 0);
        result = 31 * result + (defaultActiveInNewReservation ? 1 : 0);
        return result;
    }
}
