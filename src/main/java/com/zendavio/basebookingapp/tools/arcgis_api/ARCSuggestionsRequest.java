package com.zendavio.basebookingapp.tools.arcgis_api;

import com.android.volley.Response;
import com.google.android.gms.maps.model.LatLng;

/**
 * Address suggestions for a typed text (ArcGIS "suggest"), optionally ranked around a location.
 */
public abstract class ARCSuggestionsRequest extends ARCRequest<ARCSuggestionsResult> {

    /**
     * Upper bound on the suggestions in one answer.
     */
    private static final int MAX_SUGGESTIONS = 10;

    /**
     * @param distance metres around the location in which suggestions rank higher
     */
    public ARCSuggestionsRequest(String query, LatLng location, int distance, Response.ErrorListener listener) {
        // The location is sent longitude first through toXY.
        super(operation("suggest")
                .appendQueryParameter("text", query)
                .appendQueryParameter("location", toXY(location))
                .appendQueryParameter("distance", String.valueOf(distance))
                .appendQueryParameter("maxSuggestions", String.valueOf(MAX_SUGGESTIONS)),
                ARCSuggestionsResult.class, listener);
    }

    public ARCSuggestionsRequest(String query, Response.ErrorListener listener) {
        // Omits location and distance entirely rather than sending empty values.
        super(operation("suggest")
                .appendQueryParameter("text", query)
                .appendQueryParameter("maxSuggestions", String.valueOf(MAX_SUGGESTIONS)),
                ARCSuggestionsResult.class, listener);
    }
}
