/*
 * A serializable booking type with an int id and a flag telling whether it is the default type,
 * read through getters only.
 */
package com.zendavio.cocosoftrestapi.entities;

import java.io.Serializable;

public class BookingType implements Serializable {

    private static final long serialVersionUID = -1416395592962497366L;

    private int id;
    private boolean isDefault;

    public int getId() {
        return id;
    }

    public boolean isDefault() {
        return isDefault;
    }
}
