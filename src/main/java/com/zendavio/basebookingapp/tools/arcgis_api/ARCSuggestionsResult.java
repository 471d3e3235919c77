package com.zendavio.basebookingapp.tools.arcgis_api;

/**
 * The answer of "suggest": {"suggestions": [{"text", "magicKey", "isCollection"}, ...]}.
 * Never null, also when the answer has no suggestions.
 */
public class ARCSuggestionsResult {
    /**
     * Gson keeps the empty default when the key is missing, so callers can loop without a null
     * check.
     */
    public ARCSuggestion[] suggestions = new ARCSuggestion[0];
}
