// Stand-in for Google Play services' com.google.android.gms.maps.model.Marker (Maps API): a marker kept in the
// stand-in map's marker list until it is removed.
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.Collection;

public final class Marker {

    private final Collection<Marker> markersOnMap;
    private final View mapView;
    private final LatLng position;
    private final float zIndex;
    private BitmapDescriptor icon;

    /** Made by GoogleMap.addMarker: the map's marker list and the view that draws it. */
    public Marker(MarkerOptions options, Collection<Marker> markersOnMap, View mapView) {
        this.markersOnMap = markersOnMap;
        this.mapView = mapView;
        this.position = options.getPosition();
        this.zIndex = options.getZIndex();
        this.icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public float getZIndex() {
        return zIndex;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        mapView.invalidate();
    }

    public void remove() {
        markersOnMap.remove(this);
        mapView.invalidate();
    }
}
