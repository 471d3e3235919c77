package com.zendavio.basebookingapp.layers;

import android.content.res.Resources;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.zendavio.basebookingapp.fragments.AbstractMapFragment;

/**
 * ClusterRenderer for the {@link LayerElement}s of one layer. Layer elements get the standard map
 * pin, in another colour while selected; clusters keep the library's default look. The layer
 * passed in is not needed for that.
 */
public class LayerElementRenderer extends DefaultClusterRenderer<LayerElement> {

    /**
     * The fragment that displays the map (GoogleMap instance)
     */
    private AbstractMapFragment mapFragment;

    public LayerElementRenderer(AbstractMapFragment mapFragment, GoogleMap map, Layer layer, ClusterManager<LayerElement> clusterManager) {
        super(mapFragment.getParent(), map, clusterManager);
        this.mapFragment = mapFragment;
    }

    @Override
    protected void onBeforeClusterItemRendered(LayerElement item, MarkerOptions markerOptions) {
        // Selection is read at render time, so a marker only changes colour when it is rendered
        // again.
        boolean selected = item.equals(mapFragment.getSelectedClusterItem());
        markerOptions.icon(getBitmapDescriptorForLayerElement(selected, mapFragment.getResources()));
    }

    /**
     * Only the selected flag sets the hue, orange when selected and azure otherwise. res is not
     * read.
     */
    public BitmapDescriptor getBitmapDescriptorForLayerElement(boolean selected, Resources res) {
        return BitmapDescriptorFactory.defaultMarker(selected ? BitmapDescriptorFactory.HUE_ORANGE : BitmapDescriptorFactory.HUE_AZURE);
    }
}
