/*
 * Holds one offer the server returns for a reservation request: what would be booked (item,
 * category, location, city), the period both as local Date and as UTC DateTime, and the outcome of
 * each check. There are no setters, so the fields are only read through the getters.
 * getCheckResultsForCheckResultType walks the check map and collects the checks whose outcome
 * equals the given type, so a caller can, for example, list all warnings before booking.
 */
package com.zendavio.cocosoftrestapi.entities;

import com.zendavio.cocosoftrestapi.enums.CheckResult;
import com.zendavio.cocosoftrestapi.enums.CheckResultType;

import org.joda.time.DateTime;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * An offer the server made for a {@link ReservationRequest}, with the results of its checks
 * ({@link CheckResult#summary} tells whether it can be booked).
 */
public class ReservationOffer implements Serializable {

    private static final long serialVersionUID = -5532712957062669455L;

    private int id;
    private String title;
    private String description;
    private boolean classbooked;
    private Item item;
    private Category category;
    private Location location;
    private City city;
    private Date from;
    private Date until;
    private DateTime fromUtc;
    private DateTime untilUtc;
    private HashMap<CheckResult, CheckResultType> checkResult;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * False both for a missing and for an empty description, so callers need not test
     * getDescription for null themselves.
     */
    public boolean hasDescription() {
        return description != null && !description.isEmpty();
    }

    public String getDescription() {
        return description;
    }

    public boolean isClassbooked() {
        return classbooked;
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

    /**
     * Returns the stored map itself, not a copy, so changes made by a caller show up in this
     * offer.
     */
    public Map<CheckResult, CheckResultType> getCheckResult() {
        return checkResult;
    }

    /**
     * @return a new list of the checks with the given result
     */
    public ArrayList<CheckResult> getCheckResultsForCheckResultType(CheckResultType type) {
        // The order of the result follows the HashMap's iteration, not the enum order; e.g.
        // {summary=Warning, beginMinimum=Warning, durationMaximum=Ok} asked for Warning gives
        // summary and beginMinimum in either order.
        ArrayList<CheckResult> results = new ArrayList<>();
        for (Map.Entry<CheckResult, CheckResultType> entry : checkResult.entrySet()) {
            // Enum constants are single instances, so == compares them correctly.
            if (entry.getValue() == type)
                results.add(entry.getKey());
        }
        return results;
    }
}
