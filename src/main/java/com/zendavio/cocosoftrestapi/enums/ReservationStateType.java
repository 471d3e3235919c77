/*
 * Whether a reservation stands or has been cancelled by now.
 */
package com.zendavio.cocosoftrestapi.enums;

public enum ReservationStateType {
    Active,
    Cancelled
}
