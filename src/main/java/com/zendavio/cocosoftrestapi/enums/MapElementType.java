package com.zendavio.cocosoftrestapi.enums;

/**
 * The constants' order is part of MapElement's Parcel format.
 */
public enum MapElementType {
    /**
     * Add constants only at the end; reordering changes ordinals already written to Parcels.
     */
    Item,
    Location
}
