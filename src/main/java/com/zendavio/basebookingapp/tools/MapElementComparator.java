package com.zendavio.basebookingapp.tools;

import android.location.Location;

import com.zendavio.cocosoftrestapi.entities.GPSPosition;
import com.zendavio.cocosoftrestapi.entities.MapElement;

import java.util.Comparator;

/**
 * Sorts map elements nearest first. Elements without a position go last; without a location the
 * order is kept.
 */
public class MapElementComparator implements Comparator<MapElement> {

    private Location location;

    public MapElementComparator(Location location) {
        this.location = location;
    }

    @Override
    public int compare(MapElement lhs, MapElement rhs) {
        if (location == null) {
            // Every pair compares equal, so a stable sort such as Collections.sort keeps the order
            // as it was.
            return 0;
        }
        // Distances are in metres, and ascending order puts the nearest element first.
        return Float.compare(distanceTo(lhs), distanceTo(rhs));
    }

    private float distanceTo(MapElement mapElement) {
        GPSPosition position = mapElement.getGPSPosition();
        // Float.MAX_VALUE puts elements without a position after every real distance. Two such
        // elements compare equal.
        return position == null ? Float.MAX_VALUE : location.distanceTo(position.toLocation());
    }
}
