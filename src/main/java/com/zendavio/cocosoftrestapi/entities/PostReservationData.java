/*
 * Collects the fields sent when booking or changing a reservation. Every field is boxed or an
 * object, so a field left unset stays null. Only reservationId has a getter; the other fields are
 * write-only here. setOfferId takes an int, so the offer id is non-null once it has been set.
 */
package com.zendavio.cocosoftrestapi.entities;

import com.zendavio.cocosoftrestapi.enums.InsuranceType;

import java.util.HashMap;

/**
 * Books an offer (PostReservation), or changes reservation reservationId to an offer (PutReservation).
 */
public class PostReservationData {

    /**
     * Null for a new booking; Reservation.getPostReservationData fills it with the reservation's
     * own id.
     */
    private Integer reservationId;
    private Integer offerId;
    private Boolean availableForRideSharing;
    private String destination;
    private Driver driver;
    private String externalRemark;
    private InsuranceType insuranceType;
    private String callcenterComment;
    private HashMap<Integer, CustomFieldValue> customFieldValues;

    public Integer getReservationId() {
        return reservationId;
    }

    public void setReservationId(Integer reservationId) {
        this.reservationId = reservationId;
    }

    public void setOfferId(int offerId) {
        this.offerId = offerId;
    }

    public void setAvailableForRideSharing(Boolean availableForRideSharing) {
        this.availableForRideSharing = availableForRideSharing;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public void setDriver(Driver driver) {
        this.driver = driver;
    }

    public void setExternalRemark(String externalRemark) {
        this.externalRemark = externalRemark;
    }

    public void setInsuranceType(InsuranceType insuranceType) {
        this.insuranceType = insuranceType;
    }

    public void setCallcenterComment(String callcenterComment) {
        this.callcenterComment = callcenterComment;
    }

    /**
     * Stores the caller's map itself rather than a copy, so later changes to that map show up
     * here.
     */
    public void setCustomFieldValues(HashMap<Integer, CustomFieldValue> customFieldValues) {
        this.customFieldValues = customFieldValues;
    }
}
