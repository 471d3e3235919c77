// Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdate (Maps API): a camera move, worked
// out against the map's size when the map applies it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private final LatLng target;
    private final Float zoom;
    private final LatLngBounds bounds;
    private final int width;
    private final int height;
    private final int padding;

    /** target or zoom may be null to keep the current one; width and height 0 use the map's size. */
    CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds, int width, int height, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    CameraPosition apply(CameraPosition current, int mapWidth, int mapHeight, float density) {
        if (bounds == null) {
            return CameraPosition.fromLatLngZoom(target != null ? target : current.target,
                    zoom != null ? zoom : current.zoom);
        }
        // The bounds are centred and the largest zoom is taken at which they fit inside the padded size. Where
        // the padding leaves no room (the real map throws then), the padding is dropped, so the app's 200 px
        // paddings work on Robolectric's small default screen.
        double west = Projection.x(bounds.southwest.longitude);
        double east = Projection.x(bounds.northeast.longitude);
        double north = Projection.y(bounds.northeast.latitude);
        double south = Projection.y(bounds.southwest.latitude);
        int w = width > 0 ? width : mapWidth;
        int h = height > 0 ? height : mapHeight;
        if (w > 2 * padding && h > 2 * padding) {
            w -= 2 * padding;
            h -= 2 * padding;
        }
        double fit = Math.min(w / Math.max(east - west, 1e-9), h / Math.max(south - north, 1e-9));
        float fitZoom = (float) (Math.log(fit / Projection.worldSize(0, density)) / Math.log(2));
        return CameraPosition.fromLatLngZoom(Projection.latLng((west + east) / 2, (north + south) / 2), fitZoom);
    }
}
