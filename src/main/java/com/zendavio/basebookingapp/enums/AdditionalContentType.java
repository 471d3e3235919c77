package com.zendavio.basebookingapp.enums;

/**
 * What the value of an additional content entry is: a web address, a mail address or a phone
 * number.
 */
public enum AdditionalContentType {
    URL, EMAIL, PHONE
}
