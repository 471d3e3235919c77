/*
 * Wraps the map of price infos keyed by category id and lets it travel in an Android Parcel. The
 * whole map is written and read as one Serializable, which works because PriceInfo is also
 * Serializable. The parcel constructor and writeToParcel must stay in step.
 */
package com.zendavio.cocosoftrestapi.entities.c2_25;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * Price estimates by category id (servers from 2.25 on).
 */
public class EstimateResult implements Parcelable {

    private HashMap<Integer, PriceInfo> priceInfos;

    private EstimateResult() {
    }

    protected EstimateResult(Parcel in) {
        // The cast is unchecked; the map written by writeToParcel comes back as a whole.
        priceInfos = (HashMap<Integer, PriceInfo>) in.readSerializable();
    }

    /**
     * @return the price info, or null when there is none for the category
     */
    public PriceInfo getPriceInfoForCategoryId(int categoryId) {
        // A missing map and a missing key both give null; e.g. 7 is boxed and finds the entry
        // stored under Integer 7.
        return priceInfos != null ? priceInfos.get(categoryId) : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(priceInfos);
    }

    /**
     * Android uses this creator to rebuild instances from a Parcel.
     */
    public static final Creator<EstimateResult> CREATOR = new Creator<EstimateResult>() {
        @Override
        public EstimateResult createFromParcel(Parcel in) {
            return new EstimateResult(in);
        }

        @Override
        public EstimateResult[] newArray(int size) {
            return new EstimateResult[size];
        }
    };
}
