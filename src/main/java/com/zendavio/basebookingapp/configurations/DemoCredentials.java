/*
 * Carries a demo user name and password as part of the configuration, without getters, and copies
 * them through a Parcel or Java serialization.
 */
package com.zendavio.basebookingapp.configurations;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A demo account the configurator may name; the app reads it only as part of the configuration.
 */
public class DemoCredentials implements Serializable, Parcelable {

    private String username;
    private String password;

    public DemoCredentials() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written and read in the same order, user name first, then password.
        dest.writeString(this.username);
        dest.writeString(this.password);
    }

    protected DemoCredentials(Parcel in) {
        this.username = in.readString();
        this.password = in.readString();
    }

    public static final Parcelable.Creator<DemoCredentials> CREATOR = new Parcelable.Creator<DemoCredentials>() {
        @Override
        public DemoCredentials createFromParcel(Parcel source) {
            return new DemoCredentials(source);
        }

        @Override
        public DemoCredentials[] newArray(int size) {
            return new DemoCredentials[size];
        }
    };
}
