package com.zendavio.cocosoftrestapi.tools;

import com.zendavio.cocosoftrestapi.requests.RequestParameter;

/**
 * Whoever sends requests: provides the request parameter and is told about every finished request.
 */
public interface RequestCaller {

    RequestParameter getRequestParameter();

    /**
     * method is an int code, not a name; Tools.getNameOfMethod turns Volley's codes into names.
     */
    void logNetworkRequest(int method, String url, long networkTimeInMilliseconds, boolean success);
}
