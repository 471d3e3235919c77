/*
 * A customer entity with a name, state, main driver id and drivers. Equality and hashing use only
 * the id, so two instances with the same id match in sets and lists even when their other fields
 * differ.
 */
package com.zendavio.cocosoftrestapi.entities;

import com.zendavio.cocosoftrestapi.enums.CustomerState;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A customer (account) the systemuser may book for; identified by its id.
 */
public class Customer implements Serializable {

    private static final long serialVersionUID = -8185916396290302745L;

    private int id;
    private String name;
    private CustomerState state;
    private String mainDriverId;
    private ArrayList<Driver> drivers;

    public Customer() {
    }

    /**
     * Builds a customer with only id and name; state, main driver id and drivers stay null.
     */
    public Customer(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public CustomerState getState() {
        return state;
    }

    public String getMainDriverId() {
        return mainDriverId;
    }

    public ArrayList<Driver> getDrivers() {
        return drivers;
    }

    @Override
    public boolean equals(Object o) {
        // && binds tighter than ||, so this reads: the same reference, or a non-null object of
        // exactly this class with the same id.
        return this == o || o != null && getClass() == o.getClass() && id == ((Customer) o).id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return "Customer [id=" + id + ", name=" + name + ", state=" + state + ", mainDriverId=" + mainDriverId
                + ", drivers=" + drivers + "]";
    }
}
