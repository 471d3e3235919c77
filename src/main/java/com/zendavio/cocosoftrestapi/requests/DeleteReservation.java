package com.zendavio.cocosoftrestapi.requests;

import com.zendavio.cocosoftrestapi.tools.RequestCaller;

/**
 * Revokes a reservation. The comment goes in the query, since Volley sends no body with DELETE.
 */
public abstract class DeleteReservation extends GsonRequest<String> {

    public DeleteReservation(RequestCaller caller, int reservationId) {
        this(caller, reservationId, null);
    }

    /**
     * The reservation id goes in the path; the optional comment goes in the query.
     */
    public DeleteReservation(RequestCaller caller, int reservationId, String callcenterComment) {
        super(caller, Method.DELETE, "Reservations/" + reservationId, String.class,
                newParam("callcenterComment", callcenterComment));
        // Caching is off, as for all requests here except GetReservation.
        setShouldCache(false);
    }
}
