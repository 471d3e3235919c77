package com.zendavio.basebookingapp.configurations;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

public class NavigationMenuConfiguration implements Serializable, Parcelable {

    private ArrayList<AdditionalContent> additionalContent;
    private String copyright;

    private String startEmailAddress;
    private String startEmailSubject;
    private String startEmailContent;

    private Boolean startShowSocialLinks;
    private Boolean startShowRateButton;
    private String startGooglePlusId;
    private String startFacebookPageId;
    private String startTwitterName;
    private String startInstagramName;

    /**
     * Returns the stored list itself, so a caller that adds to it changes this configuration. When
     * none was set, a new empty list is created and kept.
     */
    public ArrayList<AdditionalContent> getAdditionalContents() {
        if (additionalContent == null) {
            additionalContent = new ArrayList<>();
        }
        return additionalContent;
    }

    public String getStartEmailAddress() {
        if (startEmailAddress == null) {
            startEmailAddress = "";
        }
        return startEmailAddress;
    }

    public String getStartEmailContent() {
        if (startEmailContent == null) {
            startEmailContent = "";
        }
        return startEmailContent;
    }

    public String getStartEmailSubject() {
        if (startEmailSubject == null) {
            startEmailSubject = "";
        }
        return startEmailSubject;
    }

    public String getStartFacebookPageId() {
        if (startFacebookPageId == null) {
            startFacebookPageId = "";
        }
        return startFacebookPageId;
    }

    public String getStartGooglePlusId() {
        if (startGooglePlusId == null) {
            startGooglePlusId = "";
        }
        return startGooglePlusId;
    }

    /**
     * There is no default, so this may return null; hasSocialLinks tests it against null rather
     * than by length.
     */
    public String getStartInstagramName() {
        return startInstagramName;
    }

    public Boolean getStartShowRateButton() {
        if (startShowRateButton == null) {
            startShowRateButton = false;
        }
        return startShowRateButton;
    }

    public Boolean getStartShowSocialLinks() {
        if (startShowSocialLinks == null) {
            startShowSocialLinks = false;
        }
        return startShowSocialLinks;
    }

    /**
     * True only when social links are switched on and at least one source is present: a non-empty
     * Google Plus, Facebook or Twitter field, the rate button, or a non-null Instagram name. For
     * example, show=true with only a non-empty Twitter name gives true, and show=false always
     * gives false. Because it reads through the getters, calling it also stores defaults into the
     * null fields it touches.
     */
    public boolean hasSocialLinks() {
        return getStartShowSocialLinks() && (getStartGooglePlusId().length() > 0 || getStartFacebookPageId().length() > 0
                || getStartTwitterName().length() > 0 || getStartShowRateButton() || getStartInstagramName() != null);
    }

    public String getCopyright() {
        if (copyright == null) {
            copyright = "";
        }
        return copyright;
    }

    public String getStartTwitterName() {
        if (startTwitterName == null) {
            startTwitterName = "";
        }
        return startTwitterName;
    }

    public NavigationMenuConfiguration() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This write order differs from the field declaration order. The private Parcel constructor
     * reads in exactly this order, so the two must change together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.startShowSocialLinks);
        dest.writeValue(this.startShowRateButton);
        dest.writeString(this.startFacebookPageId);
        dest.writeString(this.startGooglePlusId);
        dest.writeString(this.startTwitterName);
        dest.writeString(this.startInstagramName);
        dest.writeString(this.startEmailAddress);
        dest.writeString(this.startEmailSubject);
        dest.writeString(this.startEmailContent);
        dest.writeString(this.copyright);
        dest.writeSerializable(this.additionalContent);
    }

    private NavigationMenuConfiguration(Parcel in) {
        this.startShowSocialLinks = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.startShowRateButton = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.startFacebookPageId = in.readString();
        this.startGooglePlusId = in.readString();
        this.startTwitterName = in.readString();
        this.startInstagramName = in.readString();
        this.startEmailAddress = in.readString();
        this.startEmailSubject = in.readString();
        this.startEmailContent = in.readString();
        this.copyright = in.readString();
        // The unchecked cast expects the ArrayList written above. A null list comes back as null,
        // and getAdditionalContents then supplies an empty one.
        this.additionalContent = (ArrayList<AdditionalContent>) in.readSerializable();
    }

    public static final Creator<NavigationMenuConfiguration> CREATOR = new Creator<NavigationMenuConfiguration>() {
        @Override
        public NavigationMenuConfiguration createFromParcel(Parcel source) {
            return new NavigationMenuConfiguration(source);
        }

        @Override
        public NavigationMenuConfiguration[] newArray(int size) {
            return new NavigationMenuConfiguration[size];
        }
    };
}
