package com.zendavio.basebookingapp.tools;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.configurations.MapConfiguration;
import com.zendavio.basebookingapp.fragments.AbstractMapFragment;
import com.zendavio.cocosoftrestapi.entities.MapElement;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.enums.DeviceType;

/**
 * ClusterRenderer for the {@link com.zendavio.cocosoftrestapi.entities.MapElement}
 *
 */
public class MapElementRenderer extends DefaultClusterRenderer<MapElement> {

	/**
	 * The fragment that displays the map (GoogleMap instance)
	 */
	private AbstractMapFragment mapFragment;
	/**
	 * Set in the constructor only when the reservation's device type is Keymanager; it stays false
	 * if any part of that lookup throws.
	 */
	private boolean showKeyManagerMarker = false;
	// Whether cluster markers are painted with the colors of the map configuration
	private final boolean paintClusterMarker;

	/**
	 * Both item markers and cluster markers use this z-index, so map elements draw above markers
	 * with a lower z-index.
	 */
	public static final float MAP_ELEMENT_Z_INDEX = 100;

	/**
	 * The map fragment must already hold a reservation and a runtime configuration, because both
	 * are read here, while the renderer is being built.
	 */
	public MapElementRenderer(AbstractMapFragment mapFragment, GoogleMap map, ClusterManager<MapElement> clusterManager) {
		super(mapFragment.getParent(), map, clusterManager);
		this.mapFragment = mapFragment;
		Reservation reservation = mapFragment.getReservation();
		// A reservation without device capabilities, or with no reservation at all, throws here;
		// the exception is swallowed, so such reservations fall back to normal markers.
		try {
			if (reservation.getDeviceCapabilities().getDeviceType() == DeviceType.Keymanager) {
				showKeyManagerMarker = true;
			}
		} catch (Exception e) {
		}

		// Read once at construction, so a later change to the map configuration does not switch
		// painting on or off for this renderer.
		this.paintClusterMarker = this.mapFragment.getRuntimeConfiguration().getMapConfiguration().getPaintClusterMarker();

	}

	/**
	 * Marker for cluster items (not clusters!)
	 */
	@Override
	protected void onBeforeClusterItemRendered(MapElement item, MarkerOptions markerOptions) {

		// Draw a special marker for the selected cluster item
		boolean selected = item.equals(mapFragment.getSelectedClusterItem());

		// Without an explicit z-index, item markers could be drawn below other map markers.
		markerOptions.zIndex(MAP_ELEMENT_Z_INDEX);

		// Load bitmaps depending on the item, its selection and whether key manager markers are shown
		markerOptions.icon(Tools.getDescriptorForMapElement(item, selected, showKeyManagerMarker, this.mapFragment.getResources()));
	}

	/**
	 * Renders the actual count marker for clusters with multiple items
	 */
	@Override
	protected void onBeforeClusterRendered(Cluster<MapElement> cluster, MarkerOptions markerOptions) {
		// The count is the sum of available items over all elements, not the number of elements.
		// For example, three elements with 2, 0 and 1 available items give 3.
		int size = 0;
		for (MapElement mapElement : cluster.getItems()) {
			size += mapElement.getNumberOfAvailableItems();
		}

		markerOptions.zIndex(MAP_ELEMENT_Z_INDEX);

		if (this.paintClusterMarker) {
			// A count of 0 means every element in the cluster is reserved, so the reserved colors
			// are used. Any other count uses the free colors.
			if (size == 0) {
				// MapElement not available
				MapConfiguration mapConfiguration = mapFragment.getRuntimeConfiguration().getMapConfiguration();
				markerOptions.icon(
						BitmapDescriptorFactory.fromBitmap(
								Tools.drawTextToBitmap(this.mapFragment.getParent(),
										mapConfiguration.getClusterMarkerReservedTextColor(),
										mapConfiguration.getClusterMarkerReservedInnerColor(),
										mapConfiguration.getClusterMarkerReservedOuterColor(),
										mapConfiguration.getClusterMarkerSize(),
										mapConfiguration.getClusterMarkerShowSize() ? "" + size : ""
								)));
			} else {
				// At least one MapElement available
				MapConfiguration mapConfiguration = mapFragment.getRuntimeConfiguration().getMapConfiguration();
				markerOptions.icon(
						BitmapDescriptorFactory.fromBitmap(
								Tools.drawTextToBitmap(this.mapFragment.getParent(),
										mapConfiguration.getClusterMarkerFreeTextColor(),
										mapConfiguration.getClusterMarkerFreeInnerColor(),
										mapConfiguration.getClusterMarkerFreeOuterColor(),
										mapConfiguration.getClusterMarkerSize(),
										mapConfiguration.getClusterMarkerShowSize() ? "" + size : ""
								)));
			}
		} else {
			// Use predefined cluster icons chosen by the number of available items instead of painting the number
			switch (size) {
				case 0:
					markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.cluster0));
					break;
				case 1:
					markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.cluster1));
					break;
				case 2:
					markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.cluster2));
					break;
				case 3:
					markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.cluster3));
					break;
				case 4:
					markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.cluster4));
					break;
				case 5:
					markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.cluster5));
					break;
				case 6:
					markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.cluster6));
					break;
				case 7:
					markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.cluster7));
					break;
				case 8:
					markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.cluster8));
					break;
				case 9:
					markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.cluster9));
					break;

				default:
					markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.cluster9more));
					break;
			}
		}
	}

	/**
	 * The checks run in order. A cluster holding the selected item is always expanded, then a
	 * cluster at max zoom is expanded, and only after that does the size rule apply.
	 */
	@Override
	protected boolean shouldRenderAsCluster(Cluster<MapElement> cluster) {

		ClusterItem clusterItem = this.mapFragment.getSelectedClusterItem();

		if (clusterItem != null && cluster.getItems().contains(clusterItem)) {
			// the cluster contains the selected cluster item, so expand the cluster
			return false;
		}

		// The zoom check throws if there is no last camera position yet. The exception is
		// swallowed, so the method falls through to the size rule.
		try {
			// check if we are already at max zoom level
			if (this.mapFragment.getLastCameraPosition().zoom == this.mapFragment.getMaxZoomLevel()) {
				return false;
			}
		} catch (Exception e) {
		}

		// Start clustering if at least 2 items overlap
		return cluster.getSize() > 1;
	}
}
