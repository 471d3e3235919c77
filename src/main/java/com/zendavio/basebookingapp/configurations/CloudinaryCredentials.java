/*
 * Holds the Cloudinary account settings as plain fields with getters and passes them on as a
 * Parcel or through Java serialization. areValid tells whether the three required values are
 * present; the upload prefix takes no part in that check and may stay null.
 */
package com.zendavio.basebookingapp.configurations;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Account data for photo uploads to Cloudinary. The upload prefix is optional and replaces
 * Cloudinary's own upload address when set.
 */
public class CloudinaryCredentials implements Serializable, Parcelable {

    private String cloudName;
    private String apiKey;
    private String apiSecret;
    private String uploadPrefix;

    /**
     * An instance built here has every field null, so areValid returns false.
     */
    public CloudinaryCredentials() {
    }

    /**
     * Valid when cloud name, API key and API secret are all non-empty.
     */
    public boolean areValid() {
        // Each value must be non-null and non-empty, so an empty cloud name fails just as null
        // does. A value of only spaces still counts as present.
        return cloudName != null && !cloudName.isEmpty() && apiKey != null && !apiKey.isEmpty()
                && apiSecret != null && !apiSecret.isEmpty();
    }

    public String getCloudName() {
        return cloudName;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getApiSecret() {
        return apiSecret;
    }

    public String getUploadPrefix() {
        return uploadPrefix;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor below.
        dest.writeString(this.cloudName);
        dest.writeString(this.apiKey);
        dest.writeString(this.apiSecret);
        dest.writeString(this.uploadPrefix);
    }

    protected CloudinaryCredentials(Parcel in) {
        this.cloudName = in.readString();
        this.apiKey = in.readString();
        this.apiSecret = in.readString();
        this.uploadPrefix = in.readString();
    }

    public static final Parcelable.Creator<CloudinaryCredentials> CREATOR = new Parcelable.Creator<CloudinaryCredentials>() {
        @Override
        public CloudinaryCredentials createFromParcel(Parcel source) {
            return new CloudinaryCredentials(source);
        }

        @Override
        public CloudinaryCredentials[] newArray(int size) {
            return new CloudinaryCredentials[size];
        }
    };
}
