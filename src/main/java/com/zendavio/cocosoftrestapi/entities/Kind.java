package com.zendavio.cocosoftrestapi.entities;

import java.io.Serializable;

/**
 * A kind of booking offered by the provider; the app reads none of its data.
 */
public class Kind implements Serializable {

    /**
     * Fixed so serialized kinds stay readable after compatible field changes.
     */
    private static final long serialVersionUID = 5205441383549549245L;
}
