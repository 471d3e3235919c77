/*
 * Requests the Profile endpoint with GET and lets the Gson base class parse the reply into a
 * Profile, passing the include flags and the locale as query parameters. The two constructors
 * differ only in whether an includeCustomer parameter is sent, and both switch off caching.
 * Subclasses still have to implement deliverRequestError.
 */
package com.zendavio.cocosoftrestapi.requests;

import com.zendavio.cocosoftrestapi.entities.Profile;
import com.zendavio.cocosoftrestapi.tools.RequestCaller;

import java.util.Locale;

public abstract class GetExtendedProfile extends GsonRequest<Profile>{

    private static final String NAME = "Profile";

    /**
     * @param caller the calling instance
     */
    public GetExtendedProfile(RequestCaller caller,  boolean includeInactiveCustomer, boolean includeReservationsForCustomers, boolean includeProviderConfiguration, Locale locale) {
        // Booleans travel as the strings "true" or "false"; the locale is handed to newParam as an
        // object and rendered there.
        super(caller, Method.GET, NAME, Profile.class,
                newParam("includeReservationsForCustomers", String.valueOf(includeReservationsForCustomers)),
                newParam("includeInactiveCustomer", String.valueOf(includeInactiveCustomer)),
                newParam("includeProviderConfiguration", String.valueOf(includeProviderConfiguration)),
                newParam("locale", locale));

        // With caching off, Volley neither answers this request from its cache nor stores the
        // reply, so each call reaches the server.
        setShouldCache(false);
    }

    /**
     * @param caller the calling instance
     * @param lastSelectedCustomerId sent as the includeCustomer parameter
     */
    public GetExtendedProfile(RequestCaller caller, Integer lastSelectedCustomerId, boolean includeInactiveCustomer, boolean includeReservationsForCustomers, boolean includeProviderConfiguration, Locale locale) {
        super(caller, Method.GET, NAME, Profile.class,
                newParam("includeCustomer", lastSelectedCustomerId),
                newParam("includeReservationsForCustomers", String.valueOf(includeReservationsForCustomers)),
                newParam("includeInactiveCustomer", String.valueOf(includeInactiveCustomer)),
                newParam("includeProviderConfiguration", String.valueOf(includeProviderConfiguration)),
                newParam("locale", locale));

        setShouldCache(false);
    }
}
