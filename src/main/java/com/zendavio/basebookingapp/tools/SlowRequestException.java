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
        // The message names the method, URL, time and outcome, e.g. "... took 5300 ms (failure)".
        super(com.zendavio.cocosoftrestapi.tools.Tools.getNameOfMethod(method) + " " + url + " took " + networkTimeInMilliseconds + " ms ("
                + (success ? "success" : "failure") + ")");
    }
}
