/*
 * Volley request that fetches the runtime configuration with a GET, sends the API key, app version
 * and platform as headers, and parses the response body into a RuntimeConfiguration through Gson.
 * A status header in the response can mark the result as softly rejected, or turn it into a
 * HardRejectionException error. Subclasses still supply the delivery of the parsed result.
 */
package com.zendavio.basebookingapp.configurations;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public abstract class GetRuntimeConfigurationRequest extends Request<RuntimeConfiguration>  {

    private String apiKey;
    private String appVersion;
    /**
     * Upper camel case naming maps a Java field such as baseUrl to the JSON key "BaseUrl".
     */
    public static Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();

    public GetRuntimeConfigurationRequest(String apiKey, String url, String appVersion, Response.ErrorListener listener) {
        super(Method.GET, url, listener);

        this.apiKey = apiKey;
        this.appVersion = appVersion;
    }

    @Override
    protected Response<RuntimeConfiguration> parseNetworkResponse(NetworkResponse response) {

        String json = "";
        try {
            // Decodes the body with the charset named in the response headers.
            json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        RejectionMode rejectionMode = RejectionMode.ok;
        // Status 1001 marks the configuration as soft rejected, and 4001 returns an error instead
        // of a configuration. Any other value, or one that does not parse as an integer, leaves
        // the mode at ok.
        if (response.headers.containsKey("X-AppConfigurator-Status")) {
            try {
                int status = Integer.parseInt(response.headers.get("X-AppConfigurator-Status"));
                switch (status) {
                    case 1001:
                        rejectionMode = RejectionMode.soft;
                        break;
                    case 4001:
                        HardRejectionException error = new HardRejectionException();
                        return Response.error(error);
                }
            }
            catch (Exception e) {
                // ignore
            }
        }

        RuntimeConfiguration configuration = gson.fromJson(json, RuntimeConfiguration.class);
        configuration.setRejectionMode(rejectionMode);

        // Passing the parsed cache headers lets Volley's cache keep the configuration according to
        // the response headers.
        return Response.success(configuration, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> params = new HashMap<String, String>();

        params.put("X-AppConfigurator-ApiKey", apiKey);
        params.put("X-AppConfigurator-AppVersion", appVersion);
        params.put("X-AppConfigurator-OS", "android");

        return params;
    }
}
