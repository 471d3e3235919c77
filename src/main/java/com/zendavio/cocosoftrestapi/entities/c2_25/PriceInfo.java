/*
 * Carries one price estimate: a total and an optional breakdown, each split into pre-tax and
 * after-tax amounts that hold only a display text. It is Parcelable for passing between Android
 * components and Serializable so that EstimateResult can write it inside its map. The nested
 * Details, Price and Amount are only Serializable and travel inside the parcel as serialized
 * objects. getPreferredTotalText picks the after-tax or the pre-tax text of the total according to
 * afterTaxPreferred.
 */
package com.zendavio.cocosoftrestapi.entities.c2_25;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A price with its parts (time, distance, fees), each before and after tax, as texts formatted by the server.
 */
public class PriceInfo implements Parcelable, Serializable {

    private static final long serialVersionUID = -2431012843958045211L;

    private boolean afterTaxPreferred;
    private Price total;
    private Details details;

    private PriceInfo() {
    }

    /**
     * Reads in the exact order writeToParcel writes: the flag byte, then total, then details;
     * changing only one side breaks the read.
     */
    protected PriceInfo(Parcel in) {
        // The boolean travels as a byte, 1 for true and 0 for false.
        afterTaxPreferred = in.readByte() != 0;
        total = (Price) in.readSerializable();
        details = (Details) in.readSerializable();
    }

    /**
     * Whether prices are shown after tax (else before tax).
     */
    public boolean isAfterTaxPreferred() {
        return afterTaxPreferred;
    }

    public Price getTotal() {
        return total;
    }

    /**
     * @return the parts of the price, or null
     */
    public Details getDetails() {
        return details;
    }

    public String getPreferredTotalText() {
        // E.g. with afterTaxPreferred true this gives total.afterTax.text, with false
        // total.preTax.text; total and the chosen amount must be present.
        return (afterTaxPreferred ? total.getAfterTax() : total.getPreTax()).getText();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the parcel constructor.
        dest.writeByte((byte) (afterTaxPreferred ? 1 : 0));
        dest.writeSerializable(total);
        dest.writeSerializable(details);
    }

    public static final Creator<PriceInfo> CREATOR = new Creator<PriceInfo>() {
        @Override
        public PriceInfo createFromParcel(Parcel in) {
            return new PriceInfo(in);
        }

        @Override
        public PriceInfo[] newArray(int size) {
            return new PriceInfo[size];
        }
    };

    /**
     * Breakdown of the total into time, distance and fee, each a Price.
     */
    public static class Details implements Serializable {

        private static final long serialVersionUID = 6171585004620232766L;

        private Price time;
        private Price distance;
        private Price fee;

        public Price getTime() {
            return time;
        }

        public Price getDistance() {
            return distance;
        }

        public Price getFee() {
            return fee;
        }
    }

    /**
     * One amount before tax and one after tax.
     */
    public static class Price implements Serializable {

        private static final long serialVersionUID = -7703470563911394796L;

        private Amount preTax;
        private Amount afterTax;

        public Amount getPreTax() {
            return preTax;
        }

        public Amount getAfterTax() {
            return afterTax;
        }
    }

    /**
     * Keeps only the formatted text, with no numeric value to compute with.
     */
    public static class Amount implements Serializable {

        private static final long serialVersionUID = 2573853454407262052L;

        /** e.g. "12,50 €" */
        private String text;

        public String getText() {
            return text;
        }
    }
}
