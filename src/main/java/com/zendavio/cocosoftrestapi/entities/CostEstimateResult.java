package com.zendavio.cocosoftrestapi.entities;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Cost estimates by category id (servers before 2.25).
 */
public class CostEstimateResult implements Serializable {

    private static final long serialVersionUID = -1946536069009405870L;

    /**
     * Keyed by category id; null when the server sent no estimates.
     */
    private HashMap<Integer, CostEstimate> costEstimates;

    /**
     * @return the estimate, or null when there is none for the category
     */
    public CostEstimate getEstimateForCategoryId(int categoryId) {
        // The int is boxed for the lookup, so an equal id finds the entry.
        return costEstimates != null ? costEstimates.get(categoryId) : null;
    }
}
