// Stand-in for android-maps-utils' com.google.maps.android.clustering.ClusterManager (0.4 API, the one with
// onCameraChange). It groups its items the way the library's NonHierarchicalDistanceBasedAlgorithm does: items
// within 100 dp of a not yet grouped item at the current (whole) zoom join its cluster. cluster() works at once
// on the calling thread and has the renderer draw the result on the map.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraChangeListener,
        GoogleMap.OnMarkerClickListener {

    private static final double MAX_DISTANCE_DP = 100;

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    private final GoogleMap map;
    private final List<T> items = new ArrayList<>();
    private final MarkerManager.Collection markers = new MarkerManager.Collection();
    private final MarkerManager.Collection clusterMarkers = new MarkerManager.Collection();
    private DefaultClusterRenderer<T> renderer;
    private OnClusterClickListener<T> onClusterClickListener;
    private OnClusterItemClickListener<T> onClusterItemClickListener;
    private CameraPosition previousCameraPosition;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        this.renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public MarkerManager.Collection getMarkerCollection() {
        return markers;
    }

    public MarkerManager.Collection getClusterMarkerCollection() {
        return clusterMarkers;
    }

    /**
     * Only swaps the field. The library's version also clears the old markers and clusters anew.
     * Here the old markers stay on the map until the next cluster(), whose clearing of both shared
     * collections removes them.
     */
    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer = renderer;
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        this.onClusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        this.onClusterItemClickListener = listener;
    }

    public void addItems(Collection<T> items) {
        this.items.addAll(items);
    }

    public void clearItems() {
        items.clear();
    }

    public void cluster() {
        renderer.onClustersChanged(computeClusters());
    }

    /** Clusters anew when the zoom has changed, as the library does. */
    @Override
    public void onCameraChange(CameraPosition position) {
        if (previousCameraPosition == null || previousCameraPosition.zoom != position.zoom) {
            previousCameraPosition = map.getCameraPosition();
            cluster();
        }
    }

    /** A tap on one of this manager's markers goes to the item or the cluster listener. */
    @Override
    public boolean onMarkerClick(Marker marker) {
        T item = renderer.getClusterItem(marker);
        if (item != null) {
            return onClusterItemClickListener != null && onClusterItemClickListener.onClusterItemClick(item);
        }
        Cluster<T> cluster = renderer.getCluster(marker);
        return cluster != null && onClusterClickListener != null && onClusterClickListener.onClusterClick(cluster);
    }

    private List<Cluster<T>> computeClusters() {
        double span = MAX_DISTANCE_DP / (256d * Math.pow(2, (int) map.getCameraPosition().zoom));
        List<Cluster<T>> clusters = new ArrayList<>();
        Set<T> grouped = Collections.newSetFromMap(new IdentityHashMap<T, Boolean>());
        for (T candidate : items) {
            if (grouped.contains(candidate)) {
                continue;
            }
            StaticCluster<T> cluster = new StaticCluster<>(candidate.getPosition());
            // Each item joins the first candidate whose square holds it and stays there. The
            // library's algorithm instead moves an already grouped item to a later candidate that
            // lies nearer to it, so cluster sizes here can differ from the real ones.
            for (T item : items) {
                if (!grouped.contains(item) && Math.abs(x(item) - x(candidate)) <= span / 2
                        && Math.abs(y(item) - y(candidate)) <= span / 2) {
                    cluster.items.add(item);
                    grouped.add(item);
                }
            }
            clusters.add(cluster);
        }
        return clusters;
    }

    private static double x(ClusterItem item) {
        return (item.getPosition().longitude + 180d) / 360d;
    }

    private static double y(ClusterItem item) {
        double sin = Math.sin(Math.toRadians(item.getPosition().latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static final class StaticCluster<T extends ClusterItem> implements Cluster<T> {

        private final LatLng position;
        private final List<T> items = new ArrayList<>();

        StaticCluster(LatLng position) {
            this.position = position;
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public Collection<T> getItems() {
            return items;
        }

        @Override
        public int getSize() {
            return items.size();
        }
    }
}
