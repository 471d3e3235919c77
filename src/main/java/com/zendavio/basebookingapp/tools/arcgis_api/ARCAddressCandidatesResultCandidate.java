package com.zendavio.basebookingapp.tools.arcgis_api;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * One candidate: its point {"x": lng, "y": lat} and the extent {"xmin", "ymin", "xmax", "ymax"}
 * that shows it best.
 */
public class ARCAddressCandidatesResultCandidate {

    public static class Point {
        private double x;
        private double y;

        public LatLng toLatLng() {
            // ArcGIS x is longitude and y latitude, so they swap here.
            return new LatLng(y, x);
        }
    }

    public static class Extent {
        private double xmin;
        private double ymin;
        private double xmax;
        private double ymax;

        /**
         * False when the extent is missing or has no area; then only the point is usable.
         */
        public boolean isReal() {
            // A missing extent keeps its zero defaults and fails this test.
            return xmin < xmax && ymin < ymax;
        }

        /**
         * Call only when isReal; the corners are south-west then north-east, as LatLngBounds
         * needs.
         */
        public LatLngBounds toLatLngBounds() {
            return new LatLngBounds(new LatLng(ymin, xmin), new LatLng(ymax, xmax));
        }
    }

    /**
     * Null when the answer has no location.
     */
    private Point location;
    /**
     * Defaults to an empty extent, so getExtent is not null when the key is missing.
     */
    private Extent extent = new Extent();

    public Point getLocation() {
        return location;
    }

    public Extent getExtent() {
        return extent;
    }
}
