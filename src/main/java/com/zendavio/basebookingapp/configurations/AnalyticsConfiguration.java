/*
 * Holds the analytics switches and keys and decides which analytics services are on; it can be
 * passed between components as a Parcelable or as a Serializable. Unset flags stay null until they
 * are read, when the getters store a default: true for Crashlytics and false for Google Analytics
 * and Flurry.
 */
package com.zendavio.basebookingapp.configurations;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class AnalyticsConfiguration implements Serializable, Parcelable {

    private Boolean enableCrashlytics;
    private Boolean enableGoogleAnalytics;
    private String googleAnalyticsTrackerId;
    private Boolean enableFlurry;
    private String flurryApiKey;

    public Boolean getEnableCrashlytics() {
        // Reading the flag replaces null with the default and keeps it, so a later parcel write
        // carries true instead of null.
        if (enableCrashlytics == null) {
            enableCrashlytics = true;
        }

        return enableCrashlytics;
    }

    /**
     * True only when the flag is on and the tracker id is non-null and non-empty; for example, an
     * enabled flag with an empty id gives false.
     */
    public boolean useGoogleAnalytics() {
        return getEnableGoogleAnalytics() && getGoogleAnalyticsTrackerId() != null && !getGoogleAnalyticsTrackerId().isEmpty();
    }

    public boolean useFlurry() {
        return getEnableFlurry() && getFlurryApiKey() != null && !getFlurryApiKey().isEmpty();
    }

    public Boolean getEnableGoogleAnalytics() {
        if (enableGoogleAnalytics == null) {
            enableGoogleAnalytics = false;
        }

        return enableGoogleAnalytics;
    }

    public String getGoogleAnalyticsTrackerId() {
        return googleAnalyticsTrackerId;
    }

    public Boolean getEnableFlurry() {
        if (enableFlurry == null) {
            enableFlurry = false;
        }

        return enableFlurry;
    }

    public String getFlurryApiKey() {
        return flurryApiKey;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Flags go through writeValue so that a null flag survives the round trip; the order here
        // must match the reads in the Parcel constructor exactly.
        dest.writeValue(this.enableCrashlytics);
        dest.writeValue(this.enableGoogleAnalytics);
        dest.writeString(this.googleAnalyticsTrackerId);
        dest.writeValue(this.enableFlurry);
        dest.writeString(this.flurryApiKey);
    }

    public AnalyticsConfiguration() {
    }

    protected AnalyticsConfiguration(Parcel in) {
        this.enableCrashlytics = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.enableGoogleAnalytics = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.googleAnalyticsTrackerId = in.readString();
        this.enableFlurry = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.flurryApiKey = in.readString();
    }

    public static final Parcelable.Creator<AnalyticsConfiguration> CREATOR = new Parcelable.Creator<AnalyticsConfiguration>() {
        @Override
        public AnalyticsConfiguration createFromParcel(Parcel source) {
            return new AnalyticsConfiguration(source);
        }

        @Override
        public AnalyticsConfiguration[] newArray(int size) {
            return new AnalyticsConfiguration[size];
        }
    };

    /**
     * True if either Flurry or Google Analytics passes its check; the Crashlytics flag plays no
     * part.
     */
    public boolean useAnalytics() {
        return useFlurry() || useGoogleAnalytics();
    }
}
