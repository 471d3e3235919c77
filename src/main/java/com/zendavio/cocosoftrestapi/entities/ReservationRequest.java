/*
 * Collects the criteria for a reservation request through chained setters, each storing one value
 * and returning the same instance, e.g. new
 * ReservationRequest().setItemId(5).setFrom(a).setUntil(b). PostReservationRequest sends the
 * finished object as its request body. Unlike the entities around it, it is not Serializable.
 */
package com.zendavio.cocosoftrestapi.entities;

import java.util.Date;

/**
 * Asks the server for offers (PostReservationRequest): what, where, when and for whom. With a reservationId it
 * asks to change that reservation.
 */
public class ReservationRequest {

    /**
     * All fields are boxed, so a field never set stays null rather than 0.
     */
    private Integer reservationId;
    private Integer itemId;
    private Integer locationId;
    private Integer categoryId;
    private Integer cityId;
    private Integer customerId;
    private Date from;
    private Date until;
    private String driverId;
    private Integer reservationType;

    public ReservationRequest setReservationId(Integer reservationId) {
        this.reservationId = reservationId;
        return this;
    }

    /**
     * The int parameter is boxed into the Integer field; once set, the value can't be cleared back
     * to null through this setter.
     */
    public ReservationRequest setItemId(int itemId) {
        this.itemId = itemId;
        return this;
    }

    public ReservationRequest setLocationId(int locationId) {
        this.locationId = locationId;
        return this;
    }

    public ReservationRequest setCategoryId(int categoryId) {
        this.categoryId = categoryId;
        return this;
    }

    public ReservationRequest setCityId(Integer cityId) {
        this.cityId = cityId;
        return this;
    }

    public ReservationRequest setCustomerId(int customerId) {
        this.customerId = customerId;
        return this;
    }

    public ReservationRequest setFrom(Date from) {
        this.from = from;
        return this;
    }

    public ReservationRequest setUntil(Date until) {
        this.until = until;
        return this;
    }

    public ReservationRequest setDriverId(String driverId) {
        this.driverId = driverId;
        return this;
    }

    /**
     * @param bookingTypeId id of a {@link BookingType}
     */
    public ReservationRequest setReservationType(int bookingTypeId) {
        // The booking type id is stored in the field named reservationType.
        this.reservationType = bookingTypeId;
        return this;
    }
}
