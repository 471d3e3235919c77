/*
 * Whether a booking carries no insurance or a trip insurance.
 */
package com.zendavio.cocosoftrestapi.enums;

public enum InsuranceType {
    NoInsurance,
    TripInsurance
}
