/*
 * Holds the provider's optional contact details: an address object and five text fields, each
 * paired with a has-check so callers can skip absent parts before reading them. The text checks
 * share exists(), while the address check only tests for null. The nested Address holds street,
 * zip code and city, and is serializable too because it is stored inside this serializable object.
 */
package com.zendavio.cocosoftrestapi.entities;

import java.io.Serializable;

/**
 * How to reach the provider; every part is optional.
 */
public class ContactInformation implements Serializable {

    private static final long serialVersionUID = 3561244716364870394L;

    private Address address;
    private String phoneName;
    private String businessHours;
    private String phoneNumber;
    private String website;
    private String emailAddress;

    /**
     * Absent means null or empty; a string of only spaces still counts as present.
     */
    private static boolean exists(String text) {
        return text != null && !text.isEmpty();
    }

    /**
     * Unlike the text fields, an Address whose parts are all null still counts as present.
     */
    public boolean hasAddress() {
        return address != null;
    }

    public Address getAddress() {
        return address;
    }

    public boolean hasPhoneName() {
        return exists(phoneName);
    }

    public String getPhoneName() {
        return phoneName;
    }

    public boolean hasBusinessHours() {
        return exists(businessHours);
    }

    public String getBusinessHours() {
        return businessHours;
    }

    public boolean hasPhoneNumber() {
        return exists(phoneNumber);
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public boolean hasWebsite() {
        return exists(website);
    }

    public String getWebsite() {
        return website;
    }

    public boolean hasEmailAddress() {
        return exists(emailAddress);
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public static class Address implements Serializable {

        private static final long serialVersionUID = -5127617019357410128L;

        private String street;
        private String zipCode;
        private String city;

        public String getStreet() {
            return street;
        }

        public String getZipCode() {
            return zipCode;
        }

        public String getCity() {
            return city;
        }
    }
}
