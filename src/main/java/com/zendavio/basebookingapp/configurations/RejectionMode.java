package com.zendavio.basebookingapp.configurations;

/**
 * How the configurator judged the app version: ok, or soft (an update is offered but may be
 * ignored). A hard rejection arrives as a {@link HardRejectionException} instead.
 */
public enum RejectionMode {
    /**
     * RuntimeConfiguration reports ok when no mode has been set.
     */
    ok, soft
}
