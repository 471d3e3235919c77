// Stand-in for android-maps-utils' com.google.maps.android.clustering.ClusterItem (0.4 API).
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();
}
