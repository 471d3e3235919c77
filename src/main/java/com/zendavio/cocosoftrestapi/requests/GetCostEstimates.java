package com.zendavio.cocosoftrestapi.requests;

import com.zendavio.cocosoftrestapi.entities.CostEstimateResult;
import com.zendavio.cocosoftrestapi.entities.Customer;
import com.zendavio.cocosoftrestapi.tools.RequestCaller;

import java.util.Date;

/**
 * Cost estimates per category, for servers before 2.25 (see c2_25.GetEstimates).
 */
public abstract class GetCostEstimates extends GsonRequest<CostEstimateResult> {

    /**
     * @param categoryIds comma separated category ids, e.g. "3,7"
     * @param km          planned distance in kilometres
     */
    public GetCostEstimates(RequestCaller caller, Customer customer, String categoryIds, Date from, Date until, int km,
                            boolean insurance) {
        // Needs a non-null customer; only its id is used, in the path.
        super(caller, Method.GET, "Customers/" + customer.getId() + "/CostEstimates", CostEstimateResult.class,
                newParam("categoryIds", categoryIds), newParam("from", from), newParam("until", until),
                newParam("km", km), newParam("insurance", insurance));
        setShouldCache(false);
    }
}
