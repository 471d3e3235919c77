package com.zendavio.basebookingapp.configurations;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import java.util.Collections;

/**
 * The configurator rejected this app version (status 4001); the app must be updated. It carries
 * an HTTP 409 response, because that is how the error listeners recognise a hard rejection.
 */
public class HardRejectionException extends VolleyError {

    public HardRejectionException() {
        // Status 409 with an empty body and no headers; only the status carries meaning.
        super(new NetworkResponse(409, new byte[0], Collections.<String, String>emptyMap(), false));
    }
}
