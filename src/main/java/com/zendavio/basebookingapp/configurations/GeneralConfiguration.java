/*
 * Holds the app's general settings: the server base URL, API keys, timeouts and retries, feature
 * switches, logo and page URLs, and Cloudinary, demo and trial credentials. Fields are null when
 * absent from the source data. Most getters then store and return a default, many of them from the
 * DEFAULT_ constants, so once a getter has run the field holds that default and a later parcel
 * write carries it. Instances travel as a Parcelable, with every field written and read in one
 * fixed order, or as a Serializable.
 */
package com.zendavio.basebookingapp.configurations;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

public class GeneralConfiguration implements Serializable, Parcelable {

    /**
     * Defaults the getters fall back to when the matching field is null; DEFAULT_TIMEOUT is 30 *
     * 1000 = 30000 and DEFAULT_SLOW_REQUEST_TIME is 10 * 1000 = 10000.
     */
    public static final int DEFAULT_RETRIES = 1;
    public static final int DEFAULT_TIMEOUT = 30 * 1000;
    public static final int DEFAULT_DISTANCE_MAX_VALUE = 100;
    public static final int DEFAULT_VCS_TIMEOUT = 30;
    public static final int DEFAULT_SLOW_REQUEST_TIME = 10 * 1000;
    public static final boolean DEFAULT_SHOW_START_DIRECTLY_CONFIRMATION = false;
    public static final boolean DEFAULT_USE_PRICES = true;
    public static final boolean DEFAULT_ENABLE_PRICE_DETAIL_DIALOG = true;
    public static final boolean DEFAULT_LOAD_ESTIMATE_JUST_IN_TIME = false;
    public static final boolean DEFAULT_SHOW_BOOK_CONFIRMATION = false;
    public static final boolean DEFAULT_ENABLE_LOGGING_OF_SLOW_REQUESTS = true;
    public static final boolean DEFAULT_ENABLE_START_DIRECTLY = false;
    public static final boolean DEFAULT_USE_KM = true;
    public static final boolean DEFAULT_SHOW_ZERO_FUEL_LEVEL = true;
    public static final boolean DEFAULT_PACKAGE_VCS = false;

    /**
     * Public and may be null; getAdditionalValuesLogin replaces null with an empty list, so
     * callers using the getter can iterate without a null check.
     */
    public ArrayList<AdditionalContent> additionalValuesLogin;

    /**
     * getBaseUrl makes this value end in a slash.
     */
    private String baseUrl;
    private String placesApiKey;
    private Integer vcsTimeout;
    private Boolean packageVcs;
    private Boolean enableStartDirectly;
    private Boolean showBookConfirmation;
    private Boolean showStartDirectlyConfirmation;
    private Boolean usePrices;
    private Boolean enablePriceDetailDialog;
    private Boolean loadEstimateJustInTime;
    private Boolean showZeroFuelLevel;
    private Boolean useKM;
    private String loginLogoUrl;
    private String menuLogoUrl;
    private String contactLogoUrl;
    private String forgotPasswordUrl;
    private String registerUrl;
    private String privacyUrl;
    private Integer timeout;
    private Integer retries;
    private Integer distanceMaxValue;
    private Boolean enableCloudinary;
    private CloudinaryCredentials cloudinaryCredentials;
    private DemoCredentials demoCredentials;
    private Boolean enableLoggingOfSlowRequests;
    private Integer slowRequestTime;
    private Boolean enableCustomTrialCredentials;
    private String customTrialUsername;
    private String customTrialPassword;
    private Boolean useLastImageForCircle;
    private Boolean isCocoSoftDown;

    public GeneralConfiguration() {
    }

    public String getBaseUrl() {
        if (baseUrl == null) {
            return null;
        } else {
            // Adds the trailing slash once and keeps it in the field, so a base URL of "api"
            // becomes "api/" and later calls return it unchanged. A null base URL stays null and
            // gets no default.
            if (!baseUrl.endsWith("/")) {
                baseUrl = baseUrl + "/";
            }
            return baseUrl;
        }
    }

    /**
     * Defaults to false, and that also makes getCloudinaryCredentials return null.
     */
    public Boolean getEnableCloudinary() {
        if (enableCloudinary == null) {
            enableCloudinary = false;
        }
        return enableCloudinary;
    }

    /**
     * True only when Cloudinary is enabled, credentials are present and their own areValid check
     * passes; while Cloudinary is disabled, the first test already fails.
     */
    public boolean hasValidCloudinaryCredentials() {
        return getEnableCloudinary() && getCloudinaryCredentials() != null && getCloudinaryCredentials().areValid();

    }

    public CloudinaryCredentials getCloudinaryCredentials() {
        // Stored credentials are hidden while Cloudinary is disabled, so callers get null even
        // when credentials were supplied.
        return getEnableCloudinary() ? cloudinaryCredentials : null;
    }

    /**
     * Defaults to false; hasValidTrialCredentials checks separately whether the trial values are
     * filled.
     */
    public Boolean getEnableCustomTrialCredentials() {
        if (enableCustomTrialCredentials == null) {
            enableCustomTrialCredentials = false;
        }
        return enableCustomTrialCredentials;
    }

    public Boolean getEnablePriceDetailDialog() {
        if (enablePriceDetailDialog == null) {
            enablePriceDetailDialog = DEFAULT_ENABLE_PRICE_DETAIL_DIALOG;
        }
        return enablePriceDetailDialog;
    }

    public boolean hasValidTrialCredentials() {
        // Reads the raw fields and ignores the enable switch. A user name "a" with an empty
        // password gives false, and two non-empty values give true even when custom trial
        // credentials are disabled.
        return customTrialUsername != null && !customTrialUsername.isEmpty() && customTrialPassword != null && !customTrialPassword.isEmpty();
    }

    /**
     * Defaults to false when unset.
     */
    public Boolean getCocoSoftDown() {
        if (isCocoSoftDown == null) {
            isCocoSoftDown = false;
        }
        return isCocoSoftDown;
    }

    public String getCustomTrialPassword() {
        return customTrialPassword;
    }

    public String getCustomTrialUsername() {
        return customTrialUsername;
    }

    public Boolean getPackageVcs() {
        if (packageVcs == null) {
            packageVcs = DEFAULT_PACKAGE_VCS;
        }
        return packageVcs;
    }

    /**
     * Falls back to DEFAULT_VCS_TIMEOUT, which is 30, not the 30000 used by getTimeout.
     */
    public Integer getVcsTimeout() {
        if (vcsTimeout == null) {
            vcsTimeout = DEFAULT_VCS_TIMEOUT;
        }
        return vcsTimeout;
    }

    public String getPlacesApiKey() {
        return placesApiKey;
    }

    public Boolean getEnableStartDirectly() {
        if (enableStartDirectly == null) {
            enableStartDirectly = DEFAULT_ENABLE_START_DIRECTLY;
        }
        return enableStartDirectly;
    }

    public Boolean getUsePrices() {
        if (usePrices == null) {
            usePrices = DEFAULT_USE_PRICES;
        }
        return usePrices;
    }

    public String getPrivacyUrl() {
        return privacyUrl;
    }

    /**
     * A null value becomes DEFAULT_RETRIES, which is 1.
     */
    public Integer getRetries() {
        if (retries == null) {
            retries = DEFAULT_RETRIES;
        }
        return retries;
    }

    public Integer getTimeout() {
        if (timeout == null) {
            timeout = DEFAULT_TIMEOUT;
        }
        return timeout;
    }

    public String getForgotPasswordUrl() {
        return forgotPasswordUrl;
    }

    public String getRegisterUrl() {
        return registerUrl;
    }

    public DemoCredentials getDemoCredentials() {
        return demoCredentials;
    }

    public Boolean getShowZeroFuelLevel() {
        if (showZeroFuelLevel == null) {
            showZeroFuelLevel = DEFAULT_SHOW_ZERO_FUEL_LEVEL;
        }

        return showZeroFuelLevel;
    }

    /**
     * Returns a primitive, so the stored Boolean is unboxed; the null case is filled first, so
     * unboxing never meets null.
     */
    public boolean getUseKM() {
        if (useKM == null) {
            useKM = DEFAULT_USE_KM;
        }
        return useKM;
    }

    public Boolean getLoadEstimateJustInTime() {
        if (loadEstimateJustInTime == null) {
            loadEstimateJustInTime = DEFAULT_LOAD_ESTIMATE_JUST_IN_TIME;
        }
        return loadEstimateJustInTime;
    }

    public Boolean getShowBookConfirmation() {
        if (showBookConfirmation == null) {
            showBookConfirmation = DEFAULT_SHOW_BOOK_CONFIRMATION;
        }
        return showBookConfirmation;
    }

    public Boolean getEnableLoggingOfSlowRequests() {
        if (enableLoggingOfSlowRequests == null) {
            enableLoggingOfSlowRequests = DEFAULT_ENABLE_LOGGING_OF_SLOW_REQUESTS; // default is enable logging
        }
        return enableLoggingOfSlowRequests;
    }

    public Integer getSlowRequestTime() {
        if (slowRequestTime == null) {
            slowRequestTime = DEFAULT_SLOW_REQUEST_TIME;
        }

        return slowRequestTime;
    }

    public Boolean getShowStartDirectlyConfirmation() {
        if (showStartDirectlyConfirmation == null) {
            showStartDirectlyConfirmation = DEFAULT_SHOW_START_DIRECTLY_CONFIRMATION;
        }
        return showStartDirectlyConfirmation;
    }

    public String getLoginLogoUrl() {
        return loginLogoUrl;
    }

    public String getMenuLogoUrl() {
        return menuLogoUrl;
    }

    /**
     * The empty list is stored in the field, so every later call returns the same list, and
     * additions made through it stay in the configuration.
     */
    public ArrayList<AdditionalContent> getAdditionalValuesLogin() {
        if (additionalValuesLogin == null) {
            additionalValuesLogin = new ArrayList<>();
        }

        return additionalValuesLogin;
    }

    public Boolean getUseLastImageForCircle() {
        if (useLastImageForCircle == null) {
            // Defaults to true directly rather than through a constant.
            useLastImageForCircle = true;
        }
        return useLastImageForCircle;
    }

    public String getContactLogoUrl() {
        return contactLogoUrl;
    }

    /**
     * Returns a primitive int; null becomes DEFAULT_DISTANCE_MAX_VALUE, which is 100.
     */
    public int getDistanceMaxValue() {
        if (distanceMaxValue == null) {
            distanceMaxValue = DEFAULT_DISTANCE_MAX_VALUE;
        }
        return distanceMaxValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null list is written as a null marker, which createTypedArrayList reads back as null.
        // Every write below must keep the same order as the reads in the Parcel constructor.
        dest.writeTypedList(this.additionalValuesLogin);
        dest.writeString(this.baseUrl);
        dest.writeString(this.placesApiKey);
        // writeValue keeps null for boxed values, so unset settings stay unset after the round
        // trip and their getters still apply the defaults.
        dest.writeValue(this.vcsTimeout);
        dest.writeValue(this.packageVcs);
        dest.writeValue(this.enableStartDirectly);
        dest.writeValue(this.showBookConfirmation);
        dest.writeValue(this.showStartDirectlyConfirmation);
        dest.writeValue(this.usePrices);
        dest.writeValue(this.enablePriceDetailDialog);
        dest.writeValue(this.loadEstimateJustInTime);
        dest.writeValue(this.showZeroFuelLevel);
        dest.writeValue(this.useKM);
        dest.writeString(this.loginLogoUrl);
        dest.writeString(this.menuLogoUrl);
        dest.writeString(this.contactLogoUrl);
        dest.writeString(this.forgotPasswordUrl);
        dest.writeString(this.registerUrl);
        dest.writeString(this.privacyUrl);
        dest.writeValue(this.timeout);
        dest.writeValue(this.retries);
        dest.writeValue(this.distanceMaxValue);
        dest.writeValue(this.enableCloudinary);
        // The nested credentials are written as Parcelables, so the read side restores each one
        // with its own class loader.
        dest.writeParcelable(this.cloudinaryCredentials, flags);
        dest.writeParcelable(this.demoCredentials, flags);
        dest.writeValue(this.enableLoggingOfSlowRequests);
        dest.writeValue(this.slowRequestTime);
        dest.writeValue(this.enableCustomTrialCredentials);
        dest.writeString(this.customTrialUsername);
        dest.writeString(this.customTrialPassword);
        dest.writeValue(this.useLastImageForCircle);
        dest.writeValue(this.isCocoSoftDown);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Adding or moving a field on
     * one side only would shift every following value into the wrong field.
     */
    protected GeneralConfiguration(Parcel in) {
        this.additionalValuesLogin = in.createTypedArrayList(AdditionalContent.CREATOR);
        this.baseUrl = in.readString();
        this.placesApiKey = in.readString();
        this.vcsTimeout = (Integer) in.readValue(Integer.class.getClassLoader());
        this.packageVcs = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.enableStartDirectly = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.showBookConfirmation = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.showStartDirectlyConfirmation = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.usePrices = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.enablePriceDetailDialog = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.loadEstimateJustInTime = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.showZeroFuelLevel = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.useKM = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.loginLogoUrl = in.readString();
        this.menuLogoUrl = in.readString();
        this.contactLogoUrl = in.readString();
        this.forgotPasswordUrl = in.readString();
        this.registerUrl = in.readString();
        this.privacyUrl = in.readString();
        this.timeout = (Integer) in.readValue(Integer.class.getClassLoader());
        this.retries = (Integer) in.readValue(Integer.class.getClassLoader());
        this.distanceMaxValue = (Integer) in.readValue(Integer.class.getClassLoader());
        this.enableCloudinary = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.cloudinaryCredentials = in.readParcelable(CloudinaryCredentials.class.getClassLoader());
        this.demoCredentials = in.readParcelable(DemoCredentials.class.getClassLoader());
        this.enableLoggingOfSlowRequests = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.slowRequestTime = (Integer) in.readValue(Integer.class.getClassLoader());
        this.enableCustomTrialCredentials = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.customTrialUsername = in.readString();
        this.customTrialPassword = in.readString();
        this.useLastImageForCircle = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.isCocoSoftDown = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    /**
     * Creator the Android framework uses to rebuild instances from a Parcel and to allocate arrays
     * of them.
     */
    public static final Parcelable.Creator<GeneralConfiguration> CREATOR = new Parcelable.Creator<GeneralConfiguration>() {
        @Override
        public GeneralConfiguration createFromParcel(Parcel source) {
            return new GeneralConfiguration(source);
        }

        @Override
        public GeneralConfiguration[] newArray(int size) {
            return new GeneralConfiguration[size];
        }
    };
}
