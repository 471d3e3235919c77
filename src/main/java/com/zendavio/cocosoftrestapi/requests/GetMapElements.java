/*
 * Requests Customers/{customerId}/MapElements with from and until as parameters; the answer is
 * parsed as a list response of map elements and is not cached.
 */
package com.zendavio.cocosoftrestapi.requests;

import com.google.gson.reflect.TypeToken;
import com.zendavio.cocosoftrestapi.entities.ListResponse;
import com.zendavio.cocosoftrestapi.entities.MapElement;
import com.zendavio.cocosoftrestapi.tools.RequestCaller;

import java.util.Date;

/**
 * Stations and free-floating items bookable by the customer in the given period.
 */
public abstract class GetMapElements extends GsonRequest<ListResponse<MapElement>> {

    public GetMapElements(RequestCaller caller, int customerId, Date from, Date until) {
        // The TypeToken keeps ListResponse<MapElement> for the parser despite erasure.
        super(caller, Method.GET, "Customers/" + customerId + "/MapElements",
                new TypeToken<ListResponse<MapElement>>() {}.getType(), newParam("from", from), newParam("until", until));
        setShouldCache(false);
    }
}
