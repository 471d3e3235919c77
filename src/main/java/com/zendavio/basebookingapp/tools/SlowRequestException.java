package com.zendavio.basebookingapp.tools;

import com.android.volley.Request;

/**
 * Reports a network request that took longer than the configured slow request time.
 */
public class SlowRequestException extends Exception {

    /**
     * @param method a {@link Request.Method} constant
     */
    public SlowRequestException(int method, String url, long networkTimeInMilliseconds, boolean success) {
        super(methodName(method) + " " + url + " took " + networkTimeInMilliseconds + " ms ("
                + (success ? "success" : "failure") + ")");
    }

    private static String methodName(int method) {
        switch (method) {
            case Request.Method.GET:
                return "GET";
            case Request.Method.POST:
                return "POST";
            case Request.Method.PUT:
                return "PUT";
            case Request.Method.DELETE:
                return "DELETE";
            default:
                return "method " + method;
        }
    }
}
