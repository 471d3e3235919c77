package com.zendavio.cocosoftrestapi.entities;

import java.io.Serializable;

public class CostEstimate implements Serializable {

    private static final long serialVersionUID = 1503402874961306207L;

    /**
     * 0 when the server sent no total, as this is a primitive.
     */
    private double total;

    /**
     * Estimated total price in the provider's currency.
     */
    public double getTotal() {
        return total;
    }
}
