package com.zendavio.cocosoftrestapi.entities;

import java.io.Serializable;

/**
 * The provider's limits for reservations.
 */
public class ReservationParameter implements Serializable {

    private static final long serialVersionUID = 7760271788441245590L;

    private int handsOnTimeInMinutes;
    /**
     * Stays 0 if the server omits it; unlike the Integer limits below, it cannot signal absence.
     */
    private int minutesPerUnit;
    /**
     * Boxed so a missing limit stays null instead of 0; unbox only after a null check.
     */
    private Integer restrictionsMinimum;
    private Integer durationMinimum;

    /**
     * Length of a free-floating reservation, which starts at once.
     */
    public int getHandsOnTimeInMinutes() {
        return handsOnTimeInMinutes;
    }

    /**
     * Reservation times are multiples of this.
     */
    public int getMinutesPerUnit() {
        return minutesPerUnit;
    }

    /**
     * Minimum lead time of a reservation in minutes, or null.
     */
    public Integer getRestrictionsMinimum() {
        return restrictionsMinimum;
    }

    /**
     * Minimum duration of a reservation in minutes, or null.
     */
    public Integer getDurationMinimum() {
        return durationMinimum;
    }
}
