package com.zendavio.basebookingapp.enums;

/**
 * The booking parameters shown as fields on the booking and reservation screens.
 */
public enum ParameterFieldType {
    driver, availableForRideSharing, destination, externalRemark, insuranceType
}
