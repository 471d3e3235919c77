package com.zendavio.basebookingapp.enums;

/**
 * Where a login link is shown: everywhere, only on the start (login) screen or only in the login
 * dialog.
 */
public enum AdditionalContentVisibility {
    always, onlyOnStart, onlyInDialog
}
