// Stand-in for android-maps-utils' com.google.maps.android.MarkerManager: only its Collection, a group of markers
// a ClusterManager keeps for its single items and for its clusters.
package com.google.maps.android;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MarkerManager {

    public static class Collection {

        private final List<Marker> markers = new ArrayList<>();

        public void add(Marker marker) {
            markers.add(marker);
        }

        public boolean contains(Marker marker) {
            return markers.contains(marker);
        }

        /** Removes every marker from the map and from the collection. */
        public void clear() {
            for (Marker marker : markers) {
                marker.remove();
            }
            markers.clear();
        }

        public java.util.Collection<Marker> getMarkers() {
            return Collections.unmodifiableCollection(markers);
        }
    }
}
