/*
 * Lists the three customer selection modes.
 */
package com.zendavio.basebookingapp.enums;

public enum CustomerSelectionMode {
    gone, spinner, activity
}
