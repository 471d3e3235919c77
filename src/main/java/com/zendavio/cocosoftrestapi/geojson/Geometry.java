package com.zendavio.cocosoftrestapi.geojson;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * A GeoJSON Point or Polygon. The coordinates stay as parsed (nested lists of numbers, longitude first) and are
 * converted on request.
 */
public class Geometry {

    /**
     * Point: [lon, lat]. Polygon: a list of rings, the first the outer boundary, the rest holes.
     */
    private ArrayList<Object> coordinates;

    /**
     * Of a Point.
     */
    public LatLng getCoordinatesAsPoint() {
        return toLatLng(coordinates);
    }

    /**
     * The outer ring of a Polygon.
     */
    public ArrayList<LatLng> getPolygonOuterPoints() {
        return toLatLngs((List<?>) coordinates.get(0));
    }

    /**
     * The holes of a Polygon.
     */
    public ArrayList<ArrayList<LatLng>> getPolygonInnerPoints() {
        ArrayList<ArrayList<LatLng>> holes = new ArrayList<>();
        // Starts at 1 because ring 0 is the outer boundary; a polygon without holes gives an empty
        // list.
        for (int i = 1; i < coordinates.size(); i++) {
            holes.add(toLatLngs((List<?>) coordinates.get(i)));
        }
        return holes;
    }

    private static ArrayList<LatLng> toLatLngs(List<?> ring) {
        ArrayList<LatLng> points = new ArrayList<>();
        for (Object position : ring) {
            points.add(toLatLng((List<?>) position));
        }
        return points;
    }

    private static LatLng toLatLng(List<?> position) {
        // GeoJSON puts longitude first: [8.5, 47.3] becomes LatLng(47.3, 8.5).
        return new LatLng(((Number) position.get(1)).doubleValue(), ((Number) position.get(0)).doubleValue());
    }
}
