package com.zendavio.basebookingapp.tools;

import com.zendavio.basebookingapp.tools.arcgis_api.ARCSuggestion;
import com.zendavio.cocosoftrestapi.entities.MapElement;

/**
 * A class to hold together an MapElement and an ARCSuggestion
 */
public class Place {
    /**
     * Either field may be left unset, depending on which source the place came from.
     */
    public MapElement mapElement;
    public ARCSuggestion suggestion;
}
