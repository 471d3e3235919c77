/*
 * Collects what is known about a failed request: the Volley error with the URL and method it came
 * from, and, set separately, an optional server error response.
 */
package com.zendavio.cocosoftrestapi.entities;

import com.android.volley.VolleyError;

public class RequestError {
    private VolleyError volleyError;
    private CocosoftErrorResponse cocosoftErrorResponse;
    private String url;
    private String method;

    /**
     * Only this setter assigns url and method, so both stay null until a Volley error is recorded.
     */
    public void setVolleyError(VolleyError volleyError, String url, String method) {
        this.volleyError = volleyError;
        this.url = url;
        this.method = method;
    }

    public CocosoftErrorResponse getCocosoftErrorResponse() {
        return cocosoftErrorResponse;
    }

    public void setCocosoftErrorResponse(CocosoftErrorResponse cocosoftErrorResponse) {
        this.cocosoftErrorResponse = cocosoftErrorResponse;
    }

    public VolleyError getVolleyError() {
        return volleyError;
    }

    public String getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }
}
