package com.zendavio.basebookingapp.tools;

import com.google.android.gms.maps.GoogleMap;
import com.zendavio.basebookingapp.enums.MapMode;
import com.zendavio.basebookingapp.layers.Layer;

import java.util.ArrayList;

/**
 * Defines the current layout which should be applied to the GoogleMap
 * Includes the MapType (Normal, Satellite, ...), which Layers are visible and
 * if the current traffic is shown
 */
public class MapLayout {

    /**
     * Holds the map type, the traffic flag and the visible layer ids that are applied to the
     * GoogleMap.
     */
    private MapMode mapMode;
    private boolean showTraffic;
    private ArrayList<Integer> visibleMapLayers;

    public MapLayout() {
        super();
        this.mapMode = MapMode.Normal;
        this.showTraffic = false;
        // A null layer list means "not chosen yet". The first call to getVisibleMapLayers fills it
        // with the default layers.
        this.visibleMapLayers = null;
    }

    public MapLayout(MapMode mapMode, boolean showTraffic,
                     ArrayList<Integer> visibleMapLayers) {
        super();
        this.mapMode = mapMode;
        this.showTraffic = showTraffic;
        this.visibleMapLayers = visibleMapLayers;
    }

    public MapMode getMapMode() {
        // A null mode is repaired to Normal on read, so callers never get null.
        if (this.mapMode == null) {
            this.mapMode = MapMode.Normal;
        }
        return mapMode;
    }

    public int getGoogleMapType() {
        int googleMapType;
        switch (getMapMode()) {
            case Normal:
                googleMapType = GoogleMap.MAP_TYPE_NORMAL;
                break;
            case Satellite:
                googleMapType = GoogleMap.MAP_TYPE_SATELLITE;
                break;
            case Hybrid:
                googleMapType = GoogleMap.MAP_TYPE_HYBRID;
                break;
            // Reached only if MapMode has more values than these three. Callers then receive -1,
            // which is not a GoogleMap map type.
            default:
                googleMapType = -1;
                break;
        }
        return googleMapType;
    }


    /**
     * @param availableLayers all Layers that are available
     * @return the layers that should be visible in the map or "DefaultActiveInNewReservation" when they are null
     */
    public ArrayList<Integer> getVisibleMapLayers(ArrayList<Layer> availableLayers) {
        // The defaults are computed only once. After that the stored list is returned as is, even
        // if availableLayers changes, and callers receive the live list.
        if (this.visibleMapLayers == null) {
            this.visibleMapLayers = new ArrayList<Integer>();
            // If null, fill the list with the layers that are active by default in a new reservation
            for (Layer layer : availableLayers) {
                if (layer.isDefaultActiveInNewReservation()) this.visibleMapLayers.add(layer.getId());
            }
        }
        return visibleMapLayers;
    }

    public boolean isShowTraffic() {
        return showTraffic;
    }

}
