/*
 * Executes each Volley request through OkHttp. Each call clones the shared client to apply the
 * request's own timeout, merges the request's headers with the extra ones, and maps Volley's
 * method code to its name with a matching body. It then runs the call synchronously and turns
 * OkHttp's status, headers and body bytes into Volley's HttpResponse.
 */
package com.zendavio.cocosoftrestapi.tools;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Volley stack that sends the requests with OkHttp.
 */
public class OkHttpStack extends BaseHttpStack {

    /**
     * Never reconfigured itself; each request gets a clone, so settings made for one call stay on
     * that call.
     */
    private final OkHttpClient client = new OkHttpClient();

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        // Without the clone, the timeout of one request would be written into the client that
        // concurrent requests also use.
        OkHttpClient callClient = client.clone();
        // Connect, read and write all get Volley's current timeout, which grows between retries
        // according to the request's retry policy.
        int timeoutMs = request.getTimeoutMs();
        callClient.setConnectTimeout(timeoutMs, TimeUnit.MILLISECONDS);
        callClient.setReadTimeout(timeoutMs, TimeUnit.MILLISECONDS);
        callClient.setWriteTimeout(timeoutMs, TimeUnit.MILLISECONDS);

        com.squareup.okhttp.Request.Builder builder = new com.squareup.okhttp.Request.Builder().url(request.getUrl());
        // The request's headers are copied so the additional ones can be merged in; on equal names
        // the additional headers win, and builder.header replaces rather than appends.
        Map<String, String> headers = new HashMap<>(request.getHeaders());
        headers.putAll(additionalHeaders);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }

        // Unknown method codes fall back to "GET" in Tools.getNameOfMethod.
        String method = Tools.getNameOfMethod(request.getMethod());
        byte[] body = request.getBody();
        // OkHttp refuses POST, PUT and PATCH without a body, so an empty one is sent when Volley
        // has none; GET, DELETE and the rest go without a body.
        RequestBody requestBody = null;
        if (body != null)
            requestBody = RequestBody.create(MediaType.parse(request.getBodyContentType()), body);
        else if (method.equals("POST") || method.equals("PUT") || method.equals("PATCH"))
            requestBody = RequestBody.create(null, new byte[0]);
        builder.method(method, requestBody);

        Response response = callClient.newCall(builder.build()).execute();
        List<Header> responseHeaders = new ArrayList<>();
        Headers okHeaders = response.headers();
        for (int i = 0; i < okHeaders.size(); i++) {
            responseHeaders.add(new Header(okHeaders.name(i), okHeaders.value(i)));
        }
        // bytes() reads the whole body into memory and closes it.
        return new HttpResponse(response.code(), responseHeaders, response.body().bytes());
    }
}
