/*
 * A serializable driver identified by a String id. Equality and hashing use only the id, and
 * toString gives the name.
 */
package com.zendavio.cocosoftrestapi.entities;

import java.io.Serializable;

/**
 * A driver of a customer; its toString is the name shown in lists.
 */
public class Driver implements Serializable {

    private static final long serialVersionUID = 2799440958981683651L;

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Driver other = (Driver) o;
        // Two drivers with null ids are equal, which matches hashCode returning 0 for a null id.
        return id != null ? id.equals(other.id) : other.id == null;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        return name;
    }
}
