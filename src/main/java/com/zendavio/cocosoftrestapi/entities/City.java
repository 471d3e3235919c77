/*
 * A serializable city with a name and a boxed Integer id that stays null when never set.
 */
package com.zendavio.cocosoftrestapi.entities;

import java.io.Serializable;

public class City implements Serializable {

    private static final long serialVersionUID = 6086455290738263317L;

    private Integer id;
    private String name;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
