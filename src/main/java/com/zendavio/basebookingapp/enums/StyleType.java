package com.zendavio.basebookingapp.enums;

/**
 * The theme of a screen: with or without an action bar.
 */
public enum StyleType {
    normal, noActionbar
}
