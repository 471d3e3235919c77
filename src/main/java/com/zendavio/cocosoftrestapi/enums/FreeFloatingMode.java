package com.zendavio.cocosoftrestapi.enums;

/**
 * Whether the provider has free-floating vehicles besides or instead of stations.
 */
public enum FreeFloatingMode {
    /**
     * Only NoFreeFloating excludes free-floating vehicles; the other two include them.
     */
    NoFreeFloating,
    Mixed,
    FreeFloatingOnly
}
