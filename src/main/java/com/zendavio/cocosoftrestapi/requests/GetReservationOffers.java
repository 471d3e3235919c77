/*
 * Retrieves the offers for the request id that PostReservationRequest hands to deliverRequestId,
 * so it follows a successful post of that request.
 */
package com.zendavio.cocosoftrestapi.requests;

import com.google.gson.reflect.TypeToken;
import com.zendavio.cocosoftrestapi.entities.ListResponse;
import com.zendavio.cocosoftrestapi.entities.ReservationOffer;
import com.zendavio.cocosoftrestapi.tools.RequestCaller;

/**
 * The offers the server made for a posted {@link com.zendavio.cocosoftrestapi.entities.ReservationRequest}.
 */
public abstract class GetReservationOffers extends GsonRequest<ListResponse<ReservationOffer>> {

    public GetReservationOffers(RequestCaller caller, int requestId) {
        // E.g. request 42 gives the path ReservationRequests/42/Offers.
        super(caller, Method.GET, "ReservationRequests/" + requestId + "/Offers",
                new TypeToken<ListResponse<ReservationOffer>>() {}.getType());
        setShouldCache(false);
    }
}
