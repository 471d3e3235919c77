package com.zendavio.cocosoftrestapi.entities;

import org.joda.time.DateTime;

import java.io.Serializable;

/**
 * What the server allows for a reservation and when.
 */
public class ReservationBehaviour implements Serializable {

    /**
     * Fixes the serialized form; changing it makes instances serialized before unreadable.
     */
    private static final long serialVersionUID = -335862101566016839L;

    private DateTime utcTimeWhenCarCanBeOpened;
    private DateTime utcTimeUntilRevokePossible;
    /**
     * No setter exists, so this stays 0 unless the server sends it; check for 0 before dividing by
     * it.
     */
    private int reservationUnitInMinutes;

    public DateTime getUtcTimeWhenCarCanBeOpened() {
        return utcTimeWhenCarCanBeOpened;
    }

    public DateTime getUtcTimeUntilRevokePossible() {
        return utcTimeUntilRevokePossible;
    }

    /**
     * An extension is a multiple of this.
     */
    public int getReservationUnitInMinutes() {
        return reservationUnitInMinutes;
    }
}
