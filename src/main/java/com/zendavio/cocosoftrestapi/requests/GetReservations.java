/*
 * Four constructors choose the path and the query parameters: the user-wide path Reservations or
 * the customer path Customers/{id}/Reservations, each combined with either limit/offset paging or
 * changedInLastSeconds/excludeCancelled. All share one response TYPE and none cache responses.
 * Overloads are told apart by argument count and by the boolean: (20, 0) pages all, (5, 20, 0)
 * pages customer 5, (60, true) syncs all, (5, 60, true) syncs customer 5.
 */
package com.zendavio.cocosoftrestapi.requests;

import com.google.gson.reflect.TypeToken;
import com.zendavio.cocosoftrestapi.entities.ListResponse;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.tools.RequestCaller;

import java.lang.reflect.Type;

/**
 * Reservations of all customers of the user, or of one customer; either a page (limit/offset) or those changed
 * in the last seconds (for syncing).
 */
public abstract class GetReservations extends GsonRequest<ListResponse<Reservation>> {

    private static final String NAME = "Reservations";
    /**
     * Built once and shared by all constructors; the TypeToken keeps the generic list type.
     */
    private static final Type TYPE = new TypeToken<ListResponse<Reservation>>() {}.getType();

    /**
     * E.g. limit 20 with offset 40 asks for the third page of 20.
     */
    public GetReservations(RequestCaller caller, int limit, int offset) {
        super(caller, Method.GET, NAME, TYPE, newParam("limit", limit), newParam("offset", offset));
        setShouldCache(false);
    }

    public GetReservations(RequestCaller caller, int customerId, int limit, int offset) {
        super(caller, Method.GET, customerName(customerId), TYPE, newParam("limit", limit), newParam("offset", offset));
        setShouldCache(false);
    }

    /**
     * @param changedInLastSeconds only reservations changed within this many seconds, cancelled ones included
     *                             unless excludeCancelled
     */
    public GetReservations(RequestCaller caller, int changedInLastSeconds, boolean excludeCancelled) {
        // Check Versions.canGetReservationsWithChangesInLastXSeconds before using this variant.
        super(caller, Method.GET, NAME, TYPE, newParam("changedInLastSeconds", changedInLastSeconds),
                newParam("excludeCancelled", excludeCancelled));
        setShouldCache(false);
    }

    public GetReservations(RequestCaller caller, int customerId, int changedInLastSeconds, boolean excludeCancelled) {
        super(caller, Method.GET, customerName(customerId), TYPE, newParam("changedInLastSeconds", changedInLastSeconds),
                newParam("excludeCancelled", excludeCancelled));
        setShouldCache(false);
    }

    private static String customerName(int customerId) {
        // E.g. customer 12 gives Customers/12/Reservations.
        return "Customers/" + customerId + "/" + NAME;
    }
}
