/*
 * Groups the five configuration sections plus a rejection mode that is set separately. Each
 * section getter creates and stores a default instance when its field is null. A caller therefore
 * always receives an object, and later calls return that same object. The Parcel carries the
 * sections only, and the lazy getters fill in whatever arrives as null.
 */
package com.zendavio.basebookingapp.configurations;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * The whole configuration the app configurator serves. A section missing from the JSON is replaced
 * by an empty one on first read and kept, so callers can chain getters and see the defaults.
 */
public class RuntimeConfiguration implements Serializable, Parcelable {

    private GeneralConfiguration generalConfiguration;
    private MapConfiguration mapConfiguration;
    private ReservationConfiguration reservationConfiguration;
    private NavigationMenuConfiguration navigationMenuConfiguration;
    private AnalyticsConfiguration analyticsConfiguration;
    /**
     * Set from the response header after parsing, never from the body. Transient and left out of
     * the Parcel, so neither a cached nor a handed-on copy asks about the same soft rejection
     * again.
     */
    private transient RejectionMode rejectionMode;

    public RuntimeConfiguration() {
    }

    public GeneralConfiguration getGeneralConfiguration() {
        // The new default is stored, so changes made to it through the returned object persist on
        // later calls.
        if (generalConfiguration == null) {
            generalConfiguration = new GeneralConfiguration();
        }
        return generalConfiguration;
    }

    public MapConfiguration getMapConfiguration() {
        if (mapConfiguration == null) {
            mapConfiguration = new MapConfiguration();
        }
        return mapConfiguration;
    }

    public ReservationConfiguration getReservationConfiguration() {
        if (reservationConfiguration == null) {
            reservationConfiguration = new ReservationConfiguration();
        }
        return reservationConfiguration;
    }

    public NavigationMenuConfiguration getNavigationMenuConfiguration() {
        if (navigationMenuConfiguration == null) {
            navigationMenuConfiguration = new NavigationMenuConfiguration();
        }
        return navigationMenuConfiguration;
    }

    public AnalyticsConfiguration getAnalyticsConfiguration() {
        if (analyticsConfiguration == null) {
            analyticsConfiguration = new AnalyticsConfiguration();
        }
        return analyticsConfiguration;
    }

    public RejectionMode getRejectionMode() {
        if (rejectionMode == null) {
            // An unset mode reads as ok, so a copy rebuilt from a Parcel or from Java
            // serialization always reports ok.
            rejectionMode = RejectionMode.ok;
        }
        return rejectionMode;
    }

    public void setRejectionMode(RejectionMode rejectionMode) {
        this.rejectionMode = rejectionMode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable accepts null. Sections never read through a getter are written as null,
        // come back null, and get their default on first access. The order must match the Parcel
        // constructor.
        dest.writeParcelable(this.generalConfiguration, flags);
        dest.writeParcelable(this.mapConfiguration, flags);
        dest.writeParcelable(this.reservationConfiguration, flags);
        dest.writeParcelable(this.navigationMenuConfiguration, flags);
        dest.writeParcelable(this.analyticsConfiguration, flags);
    }

    protected RuntimeConfiguration(Parcel in) {
        // Each section is read with its own class's loader, so its concrete type can be created.
        this.generalConfiguration = in.readParcelable(GeneralConfiguration.class.getClassLoader());
        this.mapConfiguration = in.readParcelable(MapConfiguration.class.getClassLoader());
        this.reservationConfiguration = in.readParcelable(ReservationConfiguration.class.getClassLoader());
        this.navigationMenuConfiguration = in.readParcelable(NavigationMenuConfiguration.class.getClassLoader());
        this.analyticsConfiguration = in.readParcelable(AnalyticsConfiguration.class.getClassLoader());
    }

    public static final Parcelable.Creator<RuntimeConfiguration> CREATOR = new Parcelable.Creator<RuntimeConfiguration>() {
        @Override
        public RuntimeConfiguration createFromParcel(Parcel source) {
            return new RuntimeConfiguration(source);
        }

        @Override
        public RuntimeConfiguration[] newArray(int size) {
            return new RuntimeConfiguration[size];
        }
    };
}
