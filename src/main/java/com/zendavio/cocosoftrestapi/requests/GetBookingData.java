/*
 * Requests Customers/{customerId}/BookingData for the period from until, parsed into BookingData.
 */
package com.zendavio.cocosoftrestapi.requests;

import com.zendavio.cocosoftrestapi.entities.BookingData;
import com.zendavio.cocosoftrestapi.tools.RequestCaller;

import java.util.Date;

public abstract class GetBookingData extends GsonRequest<BookingData> {

    public GetBookingData(RequestCaller caller, int customerId, Date from, Date until) {
        super(caller, Method.GET, "Customers/" + customerId + "/BookingData", BookingData.class,
                newParam("from", from), newParam("until", until));
        // Turns off Volley's response cache for this request.
        setShouldCache(false);
    }
}
