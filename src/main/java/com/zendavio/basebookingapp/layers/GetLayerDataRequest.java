/*
 * Fetches one map layer's GeoJSON with a GET to the layer's URL. Each feature that has properties
 * and can be read becomes a LayerElement tagged with the layer id. The result is delivered as
 * LayerData together with the layer. As an abstract Volley request, it leaves delivery of the
 * parsed result to subclasses.
 */
package com.zendavio.basebookingapp.layers;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zendavio.cocosoftrestapi.geojson.Feature;
import com.zendavio.cocosoftrestapi.geojson.FeatureCollection;

import java.util.ArrayList;

public abstract class GetLayerDataRequest extends Request<LayerData> {

    private Layer layer;
    
    public GetLayerDataRequest(Layer layer) {

        super(Method.GET, layer.getUrl(), null);
        this.layer = layer;
    }

    @Override
    protected Response<LayerData> parseNetworkResponse(NetworkResponse response) {

        String jsonString = "";

        try {
            // Decodes the body with the charset named in the Content-Type header. Volley falls
            // back to ISO-8859-1 when the header names none.
            jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (Exception e) {

            e.printStackTrace();
        }

        Gson gson = new GsonBuilder().create();
        FeatureCollection fc = gson.fromJson(jsonString, FeatureCollection.class);

        ArrayList<LayerElement> result = new ArrayList<>();

        for (Feature feature : fc.getFeatures()) {

            // exclude elements without properties (and thus without name)
            if (feature.getProperties() != null) {

                try {
                    // Any exception while reading a feature, such as a null geometry, drops just
                    // that feature instead of failing the whole response.
                    LayerElement layerElement = new LayerElement(layer.getId(), feature.getProperties().getTitle(), feature.getProperties().getDescription(), feature.getGeometry().getCoordinatesAsPoint(), feature.getProperties().getImageUrl());
                    result.add(layerElement);
                } catch (Exception e) {
                    // skip elements that cannot be converted
                }
            }
        }

        LayerData layerData = new LayerData(layer, result);

        // The cache entry is built from the response headers, so Volley's cache follows the
        // server's caching rules.
        return Response.success(layerData, HttpHeaderParser.parseCacheHeaders(response));
    }
}
