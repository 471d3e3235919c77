/*
 * Exposes a single permission name as a compile-time string constant.
 */
package com.zendavio.quickcar;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.renault_mobility.permission.C2D_MESSAGE";
    }
}
