package com.zendavio.basebookingapp.tools.push;

/**
 * How a push message is shown; it is named by the message's "presentation-type".
 */
public enum PresentationType {
    /**
     * Renaming a constant breaks the messages whose presentation-type names it.
     */
    SnackBar, Dialog, Toast
}
