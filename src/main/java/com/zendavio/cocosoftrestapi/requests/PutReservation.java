package com.zendavio.cocosoftrestapi.requests;

import com.zendavio.cocosoftrestapi.entities.PostReservationData;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.tools.RequestCaller;

/**
 * Changes an existing reservation to an offer of its change request; answers the changed reservation.
 */
public abstract class PutReservation extends GsonRequest<Reservation> {

    public PutReservation(RequestCaller caller, PostReservationData postReservationData) {
        // The target path comes from the body's reservation id, so the URL and the sent data
        // always name the same reservation.
        super(caller, Method.PUT, "Reservations/" + postReservationData.getReservationId(), Reservation.class);
        setBodyObject(postReservationData);
        setShouldCache(false);
    }
}
