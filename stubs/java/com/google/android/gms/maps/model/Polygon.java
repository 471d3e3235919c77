// Stand-in for Google Play services' com.google.android.gms.maps.model.Polygon (Maps API): a polygon kept in the
// stand-in map's polygon list until it is removed.
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polygon {

    private final Collection<Polygon> polygonsOnMap;
    private final View mapView;
    private final PolygonOptions options;

    /** Made by GoogleMap.addPolygon: the map's polygon list and the view that draws it. */
    public Polygon(PolygonOptions options, Collection<Polygon> polygonsOnMap, View mapView) {
        this.options = options;
        this.polygonsOnMap = polygonsOnMap;
        this.mapView = mapView;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(options.getPoints());
    }

    public List<List<LatLng>> getHoles() {
        return options.getHoles();
    }

    public int getStrokeColor() {
        return options.getStrokeColor();
    }

    public float getStrokeWidth() {
        return options.getStrokeWidth();
    }

    public int getFillColor() {
        return options.getFillColor();
    }

    /** Polygons are always visible here; the real one too unless setVisible(false), which the app never calls. */
    public boolean isVisible() {
        return true;
    }

    public void remove() {
        polygonsOnMap.remove(this);
        mapView.invalidate();
    }
}
