package com.zendavio.cocosoftrestapi.requests.c2_25;

import com.zendavio.cocosoftrestapi.entities.Customer;
import com.zendavio.cocosoftrestapi.entities.c2_25.EstimateResult;
import com.zendavio.cocosoftrestapi.requests.GsonRequest;
import com.zendavio.cocosoftrestapi.tools.RequestCaller;

import java.util.Date;

/**
 * Price estimates per category (resource estimate), for servers from 2.25 on.
 */
public abstract class GetEstimates extends GsonRequest<EstimateResult> {

    /**
     * @param categoryIds comma separated category ids, e.g. "3,7"
     * @param distance    planned distance in metres
     */
    public GetEstimates(RequestCaller caller, Customer customer, String categoryIds, Date from, Date until, int distance,
                        boolean insurance) {
        // Dates go out as UTC ISO 8601 and the boolean as "true" or "false" through newParam; a
        // null categoryIds, from or until gives a parameter with a null value.
        super(caller, Method.GET, "Customers/" + customer.getId() + "/Estimates", EstimateResult.class,
                newParam("categoryIds", categoryIds), newParam("from", from), newParam("until", until),
                newParam("distance", distance), newParam("insurance", insurance));
        // Volley neither reuses nor stores a cached answer for this request.
        setShouldCache(false);
    }
}
