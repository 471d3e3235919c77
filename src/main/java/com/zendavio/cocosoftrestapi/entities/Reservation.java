/*
 * A reservation entity holding what is booked (an item, or a category when classBooked), where,
 * for which customer and driver, and when in local and UTC time, together with its states, prices
 * and mileage. Equality and hashing use only the boxed id. createChangeRequest builds a
 * ReservationRequest for new times from this reservation's customer, item or category, location
 * and city. getPostReservationData copies the reservation's booking choices onto a given offer id.
 */
package com.zendavio.cocosoftrestapi.entities;

import com.zendavio.cocosoftrestapi.entities.c2_25.PriceInfo;
import com.zendavio.cocosoftrestapi.enums.InsuranceType;
import com.zendavio.cocosoftrestapi.enums.ReservationStateType;
import com.zendavio.cocosoftrestapi.enums.UsageStateType;

import org.joda.time.DateTime;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A reservation of an item (or, class booked, of a category at a location); identified by its id.
 */
public class Reservation implements Serializable {

    private static final long serialVersionUID = 5297937931296497395L;

    /**
     * Boxed, so an id that was never set is null; equals and hashCode both handle that case.
     */
    private Integer id;
    private Item item;
    private Category category;
    private Location location;
    private City city;
    private Customer customer;
    /** Local time of the location. */
    private Date from;
    private Date until;
    private DateTime fromUtc;
    private DateTime untilUtc;
    private UsageStateType usageState;
    private ReservationStateType state;
    private ReservationBehaviour behaviour;
    private DeviceCapabilities deviceCapabilities;
    /** Driven distance in kilometres. */
    private Double milage;
    private PriceInfo costInfo;
    private Double actualPrice;
    private String externalRemark;
    private String destination;
    private String tan;
    private Boolean availableForRideSharing;
    private InsuranceType insuranceType;
    private Driver driver;
    private HashMap<Integer, CustomFieldValue> customFieldValues;
    /**
     * Primitive, so it reads false when never set; when true, change requests ask by category
     * instead of by item.
     */
    private boolean classBooked;

    public Integer getId() {
        return id;
    }

    public Item getItem() {
        return item;
    }

    public Category getCategory() {
        return category;
    }

    public Location getLocation() {
        return location;
    }

    public City getCity() {
        return city;
    }

    public Customer getCustomer() {
        return customer;
    }

    public Date getFrom() {
        return from;
    }

    public Date getUntil() {
        return until;
    }

    public DateTime getFromUtc() {
        return fromUtc;
    }

    public DateTime getUntilUtc() {
        return untilUtc;
    }

    public UsageStateType getUsageState() {
        return usageState;
    }

    public ReservationStateType getState() {
        return state;
    }

    public ReservationBehaviour getBehaviour() {
        return behaviour;
    }

    public DeviceCapabilities getDeviceCapabilities() {
        return deviceCapabilities;
    }

    public Double getMilage() {
        return milage;
    }

    public PriceInfo getCostInfo() {
        return costInfo;
    }

    public Double getActualPrice() {
        return actualPrice;
    }

    public String getExternalRemark() {
        return externalRemark;
    }

    public String getDestination() {
        return destination;
    }

    public String getTan() {
        return tan;
    }

    public Boolean getAvailableForRideSharing() {
        return availableForRideSharing;
    }

    public InsuranceType getInsuranceType() {
        return insuranceType;
    }

    public Driver getDriver() {
        return driver;
    }

    /**
     * Declared as Map but returns the stored HashMap itself, so callers see and change the same
     * object.
     */
    public Map<Integer, CustomFieldValue> getCustomFieldValues() {
        return customFieldValues;
    }

    public boolean getClassBooked() {
        return classBooked;
    }

    /**
     * A request for new times of this reservation; its offers are posted back with
     * {@link #getPostReservationData(int)}.
     */
    public ReservationRequest createChangeRequest(Date from, Date until, String driverId) {
        // customer must be non-null here, or getId() throws NullPointerException; driverId may be
        // null and is passed on as given.
        ReservationRequest request = new ReservationRequest().setReservationId(id).setCustomerId(customer.getId())
                .setFrom(from).setUntil(until).setDriverId(driverId);
        // When classBooked is true or the item is null, category.getId() is sent, so category must
        // then be non-null; otherwise the item id is sent. Example: classBooked false with an item
        // set sends item.getId(), while classBooked false with item null falls back to the
        // category.
        if (classBooked || item == null)
            request.setCategoryId(category.getId());
        else
            request.setItemId(item.getId());
        // Location and city are optional; their ids are added only when those objects are present.
        if (location != null)
            request.setLocationId(location.getId());
        if (city != null)
            request.setCityId(city.getId());
        return request;
    }

    /**
     * This reservation's data, to change it to the given offer of a change request (PutReservation).
     */
    public PostReservationData getPostReservationData(int offerId) {
        // Copies destination, driver, remark, insurance, ride-sharing flag and custom fields onto
        // the new offer; callcenterComment is not copied and stays null.
        PostReservationData data = new PostReservationData();
        data.setReservationId(id);
        data.setOfferId(offerId);
        data.setAvailableForRideSharing(availableForRideSharing);
        data.setDestination(destination);
        data.setDriver(driver);
        data.setExternalRemark(externalRemark);
        data.setInsuranceType(insuranceType);
        // Passes the same map object, not a copy, so edits to the returned data's map also change
        // this reservation.
        data.setCustomFieldValues(customFieldValues);
        return data;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Reservation other = (Reservation) o;
        // Null ids compare equal, which matches hashCode returning 0 for a null id.
        return id != null ? id.equals(other.id) : other.id == null;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        // Shows the UTC times, not the local from and until.
        return "Reservation [id=" + id + ", from=" + fromUtc + ", until=" + untilUtc + ", state=" + state
                + ", usageState=" + usageState + "]";
    }
}
