/*
 * Holds a provider's configuration and exposes it through getters only. Most getters return their
 * field as stored. The versions and reservation details getters fill in a default the first time
 * they find the field missing, so callers never get null for those two.
 */
package com.zendavio.cocosoftrestapi.entities;

import com.zendavio.cocosoftrestapi.enums.FreeFloatingMode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public class ProviderConfiguration implements Serializable {

    private static final long serialVersionUID = 4437459310745609936L;

    private String name;
    private String currencySymbol;
    private FreeFloatingMode freeFloatingMode;
    private ReservationParameter reservationParameter;
    private ArrayList<CustomField> customFields;
    private Map<String, String> globalSettings;
    private Versions versions;
    private ContactInformation contactInformation;
    private ReservationDetails reservationDetails;

    public String getName() {
        return name;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public FreeFloatingMode getFreeFloatingMode() {
        return freeFloatingMode;
    }

    public ReservationParameter getReservationParameter() {
        return reservationParameter;
    }

    public ArrayList<CustomField> getCustomFields() {
        return customFields;
    }

    public Map<String, String> getGlobalSettings() {
        return globalSettings;
    }

    public Versions getVersions() {
        // The default is built from fixed strings and stored in the field, so every later call
        // returns that same object.
        if (versions == null) {
            versions = new Versions("2.23", "");
        }
        return versions;
    }

    public ContactInformation getContactInformation() {
        return contactInformation;
    }

    public ReservationDetails getReservationDetails() {
        // A new empty ReservationDetails is stored on first access, so changes callers make to it
        // stay in this configuration.
        if (reservationDetails == null) {
            reservationDetails = new ReservationDetails();
        }
        return reservationDetails;
    }
}
