/*
 * Holds reservation settings: selectable extension lengths, the default booking length, flags for
 * which reservation details to show, a usage-state visibility choice and distance-check settings
 * per device type. Extension lengths are kept as one comma-separated string, which is turned into
 * a string array, then an integer list, then a list filtered by a reservation unit. Other getters
 * default null values and store the default. The object is parceled field by field, with the enum
 * sent as its ordinal and the map as a Serializable.
 */
package com.zendavio.basebookingapp.configurations;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendavio.cocosoftrestapi.enums.DeviceType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class ReservationConfiguration implements Serializable, Parcelable {
    /**
     * Comma-separated minutes such as "30,60,120", parsed again on each call rather than cached.
     */
    private String extensionValues;
    private Integer defaultStandardBookingLengthMinutes;
    private Boolean reservationShowDriver;
    private Boolean reservationShowRemark;
    private Boolean showCategory;
    private Boolean showCustomFields;
    private Boolean showTAN;
    private Boolean showReservationId;
    private ReservationUsageStateVisibility reservationUsageStateVisibility;
    private HashMap<DeviceType, DistanceCheckConfig> distanceChecks;

    public ReservationConfiguration() {
    }

    public Integer getDefaultStandardBookingLengthMinutes() {
        if (defaultStandardBookingLengthMinutes == null) {
            defaultStandardBookingLengthMinutes = 60;
        }
        return defaultStandardBookingLengthMinutes;
    }

    /**
     * A null string makes split throw, so the fallback "30,60,120" is used, and that default is
     * not stored back. Entries are not trimmed, so "30, 60" yields "30" and " 60".
     */
    public String[] getExtensionValues() {
        String[] res;
        try {
            res = extensionValues.split(",");
        } catch (Exception e) {
            res = "30,60,120".split(",");
        }
        return res;
    }

    /**
     * Entries that do not parse as integers are dropped without notice. With "30, 60,90", the "
     * 60" entry fails Integer.parseInt and the result is [30, 90].
     */
    public ArrayList<Integer> getExtensionValuesAsList() {
        ArrayList<Integer> res = new ArrayList<>();
        for (String val : getExtensionValues()) {
            try {
                res.add(Integer.parseInt(val));
            } catch (Exception ignored) {
            }
        }
        return res;
    }

    /**
     * Keeps only lengths that are whole multiples of the unit. With values [30, 45, 60, 120] and a
     * unit of 30, 45 is removed and [30, 60, 120] remains. A unit of 0 would make the modulo throw
     * ArithmeticException, so callers pass -1 or a positive unit.
     */
    public ArrayList<Integer> getPossibleExtensionValuesAsList(int reservationUnitInMinutes) {
        ArrayList<Integer> res = getExtensionValuesAsList();
        // -1 means no reservation unit, so every value is kept
        if (reservationUnitInMinutes != -1) {
            // Matches are collected first and removed after the loop, because removing from res
            // while iterating over it would throw ConcurrentModificationException.
            ArrayList<Integer> valuesToBeRemoved = new ArrayList<>();
            for (Integer value : res) {
                if (value % reservationUnitInMinutes != 0) {
                    valuesToBeRemoved.add(value);
                }
            }
            res.removeAll(valuesToBeRemoved);
        }
        return res;
    }

    /**
     * These display flags default to true, so each detail is shown unless the configuration turns
     * it off.
     */
    public Boolean getReservationShowDriver() {
        if (reservationShowDriver == null) {
            reservationShowDriver = true;
        }
        return reservationShowDriver;
    }

    public Boolean getReservationShowRemark() {
        if (reservationShowRemark == null) {
            reservationShowRemark = true;
        }
        return reservationShowRemark;
    }

    public Boolean getShowCustomFields() {
        if (showCustomFields == null) {
            showCustomFields = true;
        }
        return showCustomFields;
    }

    public Boolean getShowReservationId() {
        if (showReservationId == null) {
            showReservationId = true;
        }
        return showReservationId;
    }

    public Boolean getShowCategory() {
        if (showCategory == null) {
            showCategory = true;
        }
        return showCategory;
    }

    public Boolean getShowTAN() {
        if (showTAN == null) {
            showTAN = true;
        }
        return showTAN;
    }

    /**
     * Defaults to VisibleInBoth when unset and keeps that value in the field.
     */
    public ReservationUsageStateVisibility getReservationUsageStateVisibility() {
        if (reservationUsageStateVisibility == null) {
            reservationUsageStateVisibility = ReservationUsageStateVisibility.VisibleInBoth;
        }
        return reservationUsageStateVisibility;
    }

    public HashMap<DeviceType,DistanceCheckConfig> getDistanceChecks() {
        return distanceChecks;
    }

    /**
     * Returns null both when no map was set and when the map has no entry for the given device
     * type.
     */
    public DistanceCheckConfig getDistanceCheckConfigForDeviceType(DeviceType deviceType) {
        return distanceChecks != null ? distanceChecks.get(deviceType) : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.extensionValues);
        dest.writeValue(this.defaultStandardBookingLengthMinutes);
        dest.writeValue(this.reservationShowDriver);
        dest.writeValue(this.reservationShowRemark);
        dest.writeValue(this.showCategory);
        dest.writeValue(this.showCustomFields);
        dest.writeValue(this.showTAN);
        dest.writeValue(this.showReservationId);
        // The enum is written as its ordinal, with -1 for null, and the constructor maps it back
        // through values(). Reordering the enum constants therefore changes what a parceled
        // ordinal means.
        dest.writeInt(this.reservationUsageStateVisibility == null ? -1 : this.reservationUsageStateVisibility.ordinal());
        dest.writeSerializable(this.distanceChecks);
    }

    protected ReservationConfiguration(Parcel in) {
        this.extensionValues = in.readString();
        this.defaultStandardBookingLengthMinutes = (Integer) in.readValue(Integer.class.getClassLoader());
        this.reservationShowDriver = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.reservationShowRemark = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.showCategory = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.showCustomFields = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.showTAN = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.showReservationId = (Boolean) in.readValue(Boolean.class.getClassLoader());
        int tmpReservationUsageStateVisibility = in.readInt();
        this.reservationUsageStateVisibility = tmpReservationUsageStateVisibility == -1 ? null : ReservationUsageStateVisibility.values()[tmpReservationUsageStateVisibility];
        // Unchecked cast of the Serializable written by writeToParcel; a null map comes back as
        // null.
        this.distanceChecks = (HashMap< DeviceType, DistanceCheckConfig>) in.readSerializable();
    }

    public static final Parcelable.Creator<ReservationConfiguration> CREATOR = new Parcelable.Creator<ReservationConfiguration>() {
        @Override
        public ReservationConfiguration createFromParcel(Parcel source) {
            return new ReservationConfiguration(source);
        }

        @Override
        public ReservationConfiguration[] newArray(int size) {
            return new ReservationConfiguration[size];
        }
    };
}
