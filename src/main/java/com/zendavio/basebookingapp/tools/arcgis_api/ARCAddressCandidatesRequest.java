package com.zendavio.basebookingapp.tools.arcgis_api;

import android.net.Uri;

import com.android.volley.Response;
import com.google.android.gms.maps.model.LatLng;

/**
 * Resolves a suggestion to coordinates (ArcGIS "findAddressCandidates" with the suggestion's text
 * and magic key), optionally preferring candidates near a location. Only the best candidate is
 * asked for.
 */
public abstract class ARCAddressCandidatesRequest extends ARCRequest<ARCAddressCandidatesResult> {

    /**
     * Subclasses deliver the result: neither this class nor ARCRequest implements Volley's
     * deliverResponse.
     */
    public ARCAddressCandidatesRequest(ARCSuggestion suggestion, Response.ErrorListener listener) {
        super(candidates(suggestion), ARCAddressCandidatesResult.class, listener);
    }

    public ARCAddressCandidatesRequest(ARCSuggestion suggestion, LatLng location, Response.ErrorListener listener) {
        // The location only ranks the candidates; it is sent longitude first through toXY.
        super(candidates(suggestion).appendQueryParameter("location", toXY(location)),
                ARCAddressCandidatesResult.class, listener);
    }

    private static Uri.Builder candidates(ARCSuggestion suggestion) {
        // maxLocations 1 keeps the answer to the single best candidate. Text and magic key come
        // from the same suggestion.
        return operation("findAddressCandidates")
                .appendQueryParameter("SingleLine", suggestion.text)
                .appendQueryParameter("magicKey", suggestion.magicKey)
                .appendQueryParameter("maxLocations", "1");
    }
}
