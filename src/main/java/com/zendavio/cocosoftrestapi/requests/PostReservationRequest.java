/*
 * Sends a ReservationRequest to ReservationRequests and turns the string answer into the new
 * request's numeric id, which GetReservationOffers then needs.
 */
package com.zendavio.cocosoftrestapi.requests;

import com.android.volley.VolleyError;
import com.zendavio.cocosoftrestapi.entities.ReservationRequest;
import com.zendavio.cocosoftrestapi.tools.RequestCaller;

/**
 * The server answers 201; the id of the created request (last segment of the Location header) goes to
 * {@link #deliverRequestId(int)}.
 */
public abstract class PostReservationRequest extends GsonRequest<String> {

    private static final String NAME = "ReservationRequests";

    public PostReservationRequest(RequestCaller caller, ReservationRequest reservationRequest) {
        super(caller, Method.POST, NAME, String.class);
        setBodyObject(reservationRequest);
        setShouldCache(false);
    }

    @Override
    protected void deliverResponse(String response) {
        try {
            // parseInt accepts only a plain decimal number, e.g. "42" gives 42; an empty or
            // non-numeric text goes to deliverError instead of the success callback.
            deliverRequestId(Integer.parseInt(response));
        } catch (NumberFormatException e) {
            deliverError(new VolleyError("No request id in the Location header", e));
        }
    }

    /**
     * Subclasses receive the parsed id here.
     */
    public abstract void deliverRequestId(int id);
}
