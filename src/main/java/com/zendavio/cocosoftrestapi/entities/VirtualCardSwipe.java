package com.zendavio.cocosoftrestapi.entities;

import com.zendavio.cocosoftrestapi.enums.VscAction;

/**
 * Asks the device in the vehicle of a reservation to open and/or close it.
 */
public class VirtualCardSwipe {

    /**
     * No getters exist; the fields leave the object only by serialization.
     */
    private Integer reservationId;
    private VscAction action;

    public VirtualCardSwipe(Integer reservationId, VscAction action) {
        this.reservationId = reservationId;
        this.action = action;
    }
}
