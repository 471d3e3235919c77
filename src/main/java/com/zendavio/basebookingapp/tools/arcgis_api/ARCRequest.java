package com.zendavio.basebookingapp.tools.arcgis_api;

import android.app.ActivityThread;
import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.zendavio.basebookingapp.R;

/**
 * A GET request to an operation of the ArcGIS geocoding service, answered as JSON (f=json) with
 * lower-case keys, so the plain Gson is used. The service address is the string resource
 * arcgis_url.
 */
abstract class ARCRequest<T> extends Request<T> {

    /**
     * One Gson for all requests; field names match the service's lower-case keys, so no naming
     * policy is set.
     */
    private static Gson gson = new Gson();

    private Class<T> resultClass;

    ARCRequest(Uri.Builder url, Class<T> resultClass, Response.ErrorListener listener) {
        // The URL is fixed here; later changes to the builder do not affect the request.
        super(Method.GET, url.build().toString(), listener);
        this.resultClass = resultClass;
    }

    /**
     * Starts the address of an operation, e.g. "suggest". The callers hand in no Context, so the
     * resource is read through the running application.
     */
    static Uri.Builder operation(String name) {
        // arcgis_url must end with the separator, because the operation name is appended without
        // one.
        String baseUrl = ActivityThread.currentApplication().getString(R.string.arcgis_url);
        // f=json is added to every operation so the answer can be parsed with Gson.
        return Uri.parse(baseUrl + name).buildUpon().appendQueryParameter("f", "json");
    }

    /**
     * ArcGIS points are "x,y", i.e. longitude first.
     */
    static String toXY(LatLng latLng) {
        // e.g. latitude 52.5, longitude 13.4 gives "13.4,52.5".
        return latLng.longitude + "," + latLng.latitude;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // parseCharset falls back to Volley's default when the headers name no charset.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            return Response.success(gson.fromJson(json, resultClass), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            // Any failure, whether a bad charset or malformed JSON, becomes a ParseError for the
            // error listener instead of an exception.
            return Response.error(new ParseError(e));
        }
    }
}
