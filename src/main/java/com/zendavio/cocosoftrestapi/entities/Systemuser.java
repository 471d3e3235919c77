package com.zendavio.cocosoftrestapi.entities;

import java.io.Serializable;

/**
 * The logged-in user.
 */
public class Systemuser implements Serializable {

    private static final long serialVersionUID = -4620127532960461153L;

    private int id;
    /**
     * False when the server omits it, which reads as no right.
     */
    private boolean virtualCardSwipeRight;

    public int getId() {
        return id;
    }

    /**
     * Whether the user may open and close vehicles with the app.
     */
    public boolean hasVirtualCardSwipeRight() {
        return virtualCardSwipeRight;
    }
}
