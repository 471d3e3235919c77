/*
 * States a customer account can be in: active, inactive or deleted.
 */
package com.zendavio.cocosoftrestapi.enums;

public enum CustomerState {
    Active,
    Inactive,
    Deleted
}
