package com.zendavio.basebookingapp.configurations;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendavio.basebookingapp.enums.AdditionalContentType;
import com.zendavio.basebookingapp.enums.AdditionalContentVisibility;

import java.io.Serializable;

/**
 * A link shown in the menu or on the login screen: a URL, a mail address or a phone number. An
 * entry without a type stands for "change provider".
 */
public class AdditionalContent implements Serializable, Parcelable {

    /**
     * How a URL is opened: in the app's own web view or in an external browser.
     */
    public enum OpeningMode {
        /**
         * The Parcel stores the ordinal, so the order of these constants must not change.
         */
        internal, external
    }

    /**
     * Whether an internally opened page needs the camera: not at all, if granted, or only with the
     * permission.
     */
    public enum CameraPermissionMode {
        /**
         * The Parcel stores the ordinal, so the order of these constants must not change.
         */
        unused, optional, required
    }

    private String title;
    private String titleResourceName;
    private AdditionalContentType type;
    private String value;
    private OpeningMode openingMode;
    private CameraPermissionMode cameraPermissionMode;
    private AdditionalContentVisibility visibility;

    /**
     * All fields stay null; getVisibility then reports always.
     */
    public AdditionalContent() {
    }

    /**
     * titleResourceName, cameraPermissionMode and visibility stay null.
     */
    public AdditionalContent(String title, AdditionalContentType type, String value, OpeningMode openingMode) {
        this.title = title;
        this.type = type;
        this.value = value;
        this.openingMode = openingMode;
    }

    public String getTitle() {
        return title;
    }

    public String getTitleResourceName() {
        return titleResourceName;
    }

    public AdditionalContentType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public OpeningMode getOpeningMode() {
        return openingMode;
    }

    public CameraPermissionMode getCameraPermissionMode() {
        return cameraPermissionMode;
    }

    /**
     * An entry without a visibility is shown everywhere.
     */
    public AdditionalContentVisibility getVisibility() {
        if (visibility == null) {
            // The default is written back, so a later Parcel carries always rather than -1.
            visibility = AdditionalContentVisibility.always;
        }
        return visibility;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Enums are stored by ordinal with -1 for null.
        dest.writeString(this.title);
        dest.writeString(this.titleResourceName);
        dest.writeInt(this.type == null ? -1 : this.type.ordinal());
        dest.writeString(this.value);
        dest.writeInt(this.openingMode == null ? -1 : this.openingMode.ordinal());
        dest.writeInt(this.cameraPermissionMode == null ? -1 : this.cameraPermissionMode.ordinal());
        dest.writeInt(this.visibility == null ? -1 : this.visibility.ordinal());
    }

    protected AdditionalContent(Parcel in) {
        // Reads in writeToParcel's order. Each enum is rebuilt from its ordinal, so the ordinals
        // of AdditionalContentType and AdditionalContentVisibility must stay stable too.
        this.title = in.readString();
        this.titleResourceName = in.readString();
        int tmpType = in.readInt();
        this.type = tmpType == -1 ? null : AdditionalContentType.values()[tmpType];
        this.value = in.readString();
        int tmpOpeningMode = in.readInt();
        this.openingMode = tmpOpeningMode == -1 ? null : OpeningMode.values()[tmpOpeningMode];
        int tmpCameraPermissionMode = in.readInt();
        this.cameraPermissionMode = tmpCameraPermissionMode == -1 ? null : CameraPermissionMode.values()[tmpCameraPermissionMode];
        int tmpVisibility = in.readInt();
        this.visibility = tmpVisibility == -1 ? null : AdditionalContentVisibility.values()[tmpVisibility];
    }

    public static final Parcelable.Creator<AdditionalContent> CREATOR = new Parcelable.Creator<AdditionalContent>() {
        @Override
        public AdditionalContent createFromParcel(Parcel source) {
            return new AdditionalContent(source);
        }

        @Override
        public AdditionalContent[] newArray(int size) {
            return new AdditionalContent[size];
        }
    };
}
