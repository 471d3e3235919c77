package com.zendavio.cocosoftrestapi.requests;

import com.google.gson.reflect.TypeToken;
import com.zendavio.cocosoftrestapi.entities.ListResponse;
import com.zendavio.cocosoftrestapi.geojson.FeatureCollection;
import com.zendavio.cocosoftrestapi.tools.RequestCaller;

/**
 * One feature collection per location; its features carry the locationId in their properties.
 */
public abstract class GetGeoFences extends GsonRequest<ListResponse<FeatureCollection>> {

    /**
     * A path without ids; the locations go in the locationIds query parameter.
     */
    private static final String NAME = "GeoFences";

    /**
     * @param locationIds comma separated location ids, e.g. "3,7"
     */
    public GetGeoFences(RequestCaller caller, String locationIds) {
        // The TypeToken carries the nested generic type that a Class object cannot.
        super(caller, Method.GET, NAME, new TypeToken<ListResponse<FeatureCollection>>() {}.getType(),
                newParam("locationIds", locationIds));
        setShouldCache(false);
    }
}
