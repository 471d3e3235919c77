/*
 * Holds map display settings (start zoom and center, initial viewport, cluster marker size and
 * colors for the free, question and reserved states, and geofence stroke and fill) and returns
 * them with defaults. Raw values are kept as nullable boxed fields and color strings. Each getter
 * substitutes a fixed default when a value is null or cannot be parsed, and the scalar getters
 * also store that default back into the field. The object can be passed between Android components
 * as a Parcelable, so writeToParcel and the Parcel constructor must list the fields in exactly the
 * same order.
 */
package com.zendavio.basebookingapp.configurations;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MapConfiguration implements Serializable, Parcelable {
    private Integer mapStartZoom;
    private Integer mapOffersInExtract;
    /**
     * Expected to hold the latitude at index 0 and the longitude at index 1;
     * getMapStartLatLngCenter turns these into a LatLng.
     */
    private ArrayList<Double> mapStartLatLngCenter;
    private ArrayList<LatLng> mapStartViewPort;
    private Integer clusterMarkerSize;
    private Boolean clusterMarkerShowSize;
    private Integer geoFenceStrokeWidth;
    private Boolean paintClusterMarker;

    /**
     * Color strings are stored raw and parsed only by their getters through Color.parseColor, so
     * an invalid value survives parceling and is replaced by a default only when it is read.
     */
    private String clusterMarkerFreeOuterColor;
    private String clusterMarkerFreeInnerColor;
    private String clusterMarkerFreeTextColor;

    private String clusterMarkerQuestionOuterColor;
    private String clusterMarkerQuestionInnerColor;
    private String clusterMarkerQuestionTextColor;

    private String clusterMarkerReservedOuterColor;
    private String clusterMarkerReservedInnerColor;
    private String clusterMarkerReservedTextColor;

    private String geoFenceFillColor;
    private String geoFenceStrokeColor;

    /**
     * Lazy default: a null field is overwritten with false, so after this call writeToParcel sends
     * false instead of null. The other boxed getters here follow the same pattern with their own
     * defaults.
     */
    public Boolean getClusterMarkerShowSize() {
        if (clusterMarkerShowSize == null) {
            clusterMarkerShowSize = false;
        }
        return clusterMarkerShowSize;
    }

    public Integer getClusterMarkerSize() {
        if (clusterMarkerSize == null) {
            clusterMarkerSize = 50;
        }
        return clusterMarkerSize;
    }

    public Integer getGeoFenceStrokeWidth() {
        if (geoFenceStrokeWidth == null) {
            geoFenceStrokeWidth = 4;
        }
        return geoFenceStrokeWidth;
    }

    public Integer getMapOffersInExtract() {
        if (mapOffersInExtract == null) {
            mapOffersInExtract = 5;
        }
        return mapOffersInExtract;
    }

    /**
     * A null list, or one with fewer than two entries, throws inside the try and yields the
     * fallback center 50, 8. Unlike the scalar getters, this fallback is not stored back into the
     * field. A list such as [48.1, 11.6] gives LatLng(48.1, 11.6).
     */
    public LatLng getMapStartLatLngCenter() {
        Double lat;
        Double lng;
        try {
            lat = mapStartLatLngCenter.get(0);
            lng = mapStartLatLngCenter.get(1);
        } catch (Exception e) {
            lat = 50.;
            lng = 8.;
        }

        return new LatLng(lat, lng);
    }

    /**
     * There is no default here, so this returns null when no viewport was set and callers must
     * check before use.
     */
    public ArrayList<LatLng> getMapStartViewPort() {
        return mapStartViewPort;
    }

    public Integer getMapStartZoom() {
        if (mapStartZoom == null) {
            mapStartZoom = 10;
        }
        return mapStartZoom;
    }

    /**
     * Green is the fallback for all three free-state colors. A null field or a string that
     * Color.parseColor rejects leaves green in place, while values like "#00FF00" or "#8000FF00"
     * parse to that ARGB int.
     */
    public int getClusterMarkerFreeInnerColor() {
        int col = Color.GREEN;
        try {
            col = Color.parseColor(clusterMarkerFreeInnerColor);
        } catch (Exception ignored) {
        }

        return col;
    }

    public int getClusterMarkerFreeOuterColor() {
        int col = Color.GREEN;
        try {
            col = Color.parseColor(clusterMarkerFreeOuterColor);
        } catch (Exception ignored) {
        }

        return col;
    }

    public int getClusterMarkerFreeTextColor() {
        int col = Color.GREEN;
        try {
            col = Color.parseColor(clusterMarkerFreeTextColor);
        } catch (Exception ignored) {
        }

        return col;
    }

    /**
     * Question-state colors fall back to yellow and reserved-state colors to gray, with the same
     * parse-or-default handling.
     */
    public int getClusterMarkerQuestionInnerColor() {
        int col = Color.YELLOW;
        try {
            col = Color.parseColor(clusterMarkerQuestionInnerColor);
        } catch (Exception ignored) {
        }

        return col;
    }

    public int getClusterMarkerQuestionOuterColor() {
        int col = Color.YELLOW;
        try {
            col = Color.parseColor(clusterMarkerQuestionOuterColor);
        } catch (Exception ignored) {
        }

        return col;
    }

    public int getClusterMarkerQuestionTextColor() {
        int col = Color.YELLOW;
        try {
            col = Color.parseColor(clusterMarkerQuestionTextColor);
        } catch (Exception ignored) {
        }

        return col;
    }

    public int getClusterMarkerReservedInnerColor() {
        int col = Color.GRAY;
        try {
            col = Color.parseColor(clusterMarkerReservedInnerColor);
        } catch (Exception ignored) {
        }

        return col;
    }

    public int getClusterMarkerReservedOuterColor() {
        int col = Color.GRAY;
        try {
            col = Color.parseColor(clusterMarkerReservedOuterColor);
        } catch (Exception ignored) {
        }

        return col;
    }

    public int getClusterMarkerReservedTextColor() {
        int col = Color.GRAY;
        try {
            col = Color.parseColor(clusterMarkerReservedTextColor);
        } catch (Exception ignored) {
        }

        return col;
    }

    public Boolean getPaintClusterMarker() {
        if (paintClusterMarker == null) {
            paintClusterMarker = false;
        }
        return paintClusterMarker;
    }

    /**
     * The geofence fill falls back to blue and the stroke below falls back to dark gray.
     */
    public int getGeoFenceFillColor() {
        int col = Color.BLUE;
        try {
            col = Color.parseColor(geoFenceFillColor);
        } catch (Exception ignored) {
        }

        return col;
    }

    public int getGeoFenceStrokeColor() {
        int col = Color.DKGRAY;
        try {
            col = Color.parseColor(geoFenceStrokeColor);
        } catch (Exception ignored) {
        }

        return col;
    }

    public MapConfiguration() {
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Boxed values go through writeValue so that null survives the round trip, and writeString
     * also accepts null. Reads are purely positional, so adding or reordering a field here needs
     * the same change in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.mapStartZoom);
        dest.writeValue(this.mapOffersInExtract);
        dest.writeList(this.mapStartLatLngCenter);
        dest.writeTypedList(this.mapStartViewPort);
        dest.writeValue(this.clusterMarkerSize);
        dest.writeValue(this.clusterMarkerShowSize);
        dest.writeValue(this.geoFenceStrokeWidth);
        dest.writeValue(this.paintClusterMarker);
        dest.writeString(this.clusterMarkerFreeOuterColor);
        dest.writeString(this.clusterMarkerFreeInnerColor);
        dest.writeString(this.clusterMarkerFreeTextColor);
        dest.writeString(this.clusterMarkerQuestionOuterColor);
        dest.writeString(this.clusterMarkerQuestionInnerColor);
        dest.writeString(this.clusterMarkerQuestionTextColor);
        dest.writeString(this.clusterMarkerReservedOuterColor);
        dest.writeString(this.clusterMarkerReservedInnerColor);
        dest.writeString(this.clusterMarkerReservedTextColor);
        dest.writeString(this.geoFenceFillColor);
        dest.writeString(this.geoFenceStrokeColor);
    }

    protected MapConfiguration(Parcel in) {
        this.mapStartZoom = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mapOffersInExtract = (Integer) in.readValue(Integer.class.getClassLoader());
        // readList fills an existing list, so the list is created first; the entries come back as
        // the Doubles that writeList wrote.
        this.mapStartLatLngCenter = new ArrayList<Double>();
        in.readList(this.mapStartLatLngCenter, List.class.getClassLoader());
        // Rebuilt from the list written by writeTypedList, using LatLng's own CREATOR.
        this.mapStartViewPort = in.createTypedArrayList(LatLng.CREATOR);
        this.clusterMarkerSize = (Integer) in.readValue(Integer.class.getClassLoader());
        this.clusterMarkerShowSize = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.geoFenceStrokeWidth = (Integer) in.readValue(Integer.class.getClassLoader());
        this.paintClusterMarker = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.clusterMarkerFreeOuterColor = in.readString();
        this.clusterMarkerFreeInnerColor = in.readString();
        this.clusterMarkerFreeTextColor = in.readString();
        this.clusterMarkerQuestionOuterColor = in.readString();
        this.clusterMarkerQuestionInnerColor = in.readString();
        this.clusterMarkerQuestionTextColor = in.readString();
        this.clusterMarkerReservedOuterColor = in.readString();
        this.clusterMarkerReservedInnerColor = in.readString();
        this.clusterMarkerReservedTextColor = in.readString();
        this.geoFenceFillColor = in.readString();
        this.geoFenceStrokeColor = in.readString();
    }

    /**
     * The Android framework uses this to rebuild instances from a Parcel and to allocate arrays of
     * them.
     */
    public static final Parcelable.Creator<MapConfiguration> CREATOR = new Parcelable.Creator<MapConfiguration>() {
        @Override
        public MapConfiguration createFromParcel(Parcel source) {
            return new MapConfiguration(source);
        }

        @Override
        public MapConfiguration[] newArray(int size) {
            return new MapConfiguration[size];
        }
    };
}
