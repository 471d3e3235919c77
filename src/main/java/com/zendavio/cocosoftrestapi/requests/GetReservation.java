package com.zendavio.cocosoftrestapi.requests;

import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.tools.RequestCaller;

/**
 * Stays cacheable: with the server's ETag an unchanged reservation comes back from the cache with status 304.
 */
public abstract class GetReservation extends GsonRequest<Reservation> {

    public GetReservation(RequestCaller caller, int reservationId) {
        // No setShouldCache(false) here, unlike the other requests; adding it would lose the 304
        // handling.
        super(caller, Method.GET, "Reservations/" + reservationId, Reservation.class);
    }
}
