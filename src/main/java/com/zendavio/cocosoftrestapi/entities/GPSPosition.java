/*
 * A serializable latitude and longitude pair that converts to a maps LatLng or to an Android
 * Location.
 */
package com.zendavio.cocosoftrestapi.entities;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public class GPSPosition implements Serializable {

    private static final long serialVersionUID = -2541468757424166040L;

    private double latitude;
    private double longitude;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * LatLng takes latitude first, unlike the x,y order of ArcGIS points.
     */
    public LatLng toLatLng() {
        return new LatLng(latitude, longitude);
    }

    public android.location.Location toLocation() {
        // Only latitude and longitude are set; time, accuracy and the other fields keep the
        // Location defaults.
        android.location.Location location = new android.location.Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Override
    public String toString() {
        return "GPSPosition [latitude=" + latitude + ", longitude=" + longitude + "]";
    }
}
