// Stand-in for Google Play services' com.google.android.gms.maps.Projection (Maps API): Web Mercator over the
// map view's size, 256 dp per world width at zoom 0, as the real map projects.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final double worldSize;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.worldSize = worldSize(camera.zoom, density);
    }

    /** World width in pixels at the zoom. */
    static double worldSize(float zoom, float density) {
        return 256d * density * Math.pow(2, zoom);
    }

    /** x in [0, 1] from west to east. */
    static double x(double longitude) {
        return (longitude + 180d) / 360d;
    }

    /** y in [0, 1] from north to south. */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng latLng(double x, double y) {
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(latitude, x * 360d - 180d);
    }

    public Point toScreenLocation(LatLng location) {
        double dx = (x(location.longitude) - x(camera.target.longitude)) * worldSize;
        double dy = (y(location.latitude) - y(camera.target.latitude)) * worldSize;
        return new Point((int) Math.round(width / 2d + dx), (int) Math.round(height / 2d + dy));
    }

    public LatLng fromScreenLocation(Point point) {
        return latLng(x(camera.target.longitude) + (point.x - width / 2d) / worldSize,
                y(camera.target.latitude) + (point.y - height / 2d) / worldSize);
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, height)),
                fromScreenLocation(new Point(width, 0))));
    }
}
