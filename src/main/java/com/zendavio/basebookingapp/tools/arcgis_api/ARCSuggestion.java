package com.zendavio.basebookingapp.tools.arcgis_api;

public class ARCSuggestion {
    public String text;
    /**
     * The key belongs to this suggestion and is kept together with its text.
     */
    public String magicKey;
    //Does this result only consist of a city or country?
    public boolean isCollection;
}
