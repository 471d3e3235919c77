package com.zendavio.cocosoftrestapi.requests;

import com.android.volley.VolleyError;
import com.zendavio.cocosoftrestapi.entities.PostReservationData;
import com.zendavio.cocosoftrestapi.tools.RequestCaller;

/**
 * Books an offer. The server answers 201; the id of the new reservation (last segment of the Location header)
 * goes to {@link #deliverResponse(int)}.
 */
public abstract class PostReservation extends GsonRequest<String> {

    private static final String NAME = "Reservations";

    public PostReservation(RequestCaller caller, PostReservationData postReservationData) {
        super(caller, Method.POST, NAME, String.class);
        setBodyObject(postReservationData);
        setShouldCache(false);
    }

    @Override
    protected void deliverResponse(String response) {
        try {
            // e.g. "123" delivers 123; anything that is not a whole number ends in deliverError.
            deliverResponse(Integer.parseInt(response));
        } catch (NumberFormatException e) {
            // null also throws NumberFormatException, so a missing id takes this path instead of
            // throwing.
            deliverError(new VolleyError("No reservation id in the Location header", e));
        }
    }

    protected abstract void deliverResponse(int reservationId);
}
