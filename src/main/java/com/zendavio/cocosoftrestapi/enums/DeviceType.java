package com.zendavio.cocosoftrestapi.enums;

/**
 * The device in the vehicle: a key manager hands out keys, a standalone device opens the vehicle.
 */
public enum DeviceType {
    /**
     * Keymanager keeps its lower-case m; name() must stay as spelled.
     */
    Keymanager,
    Standalone
}
