package com.zendavio.cocosoftrestapi.entities;

import java.io.Serializable;

/**
 * Versions of the booking server (cocosoft) and its interface; they decide which requests the server knows.
 */
public class Versions implements Serializable {

    private static final long serialVersionUID = -2957569431269217470L;

    private String cocosoft;
    private String ics;

    private Versions() {
    }

    public Versions(String cocosoft, String ics) {
        this.cocosoft = cocosoft;
        this.ics = ics;
    }

    public String getCocosoft() {
        return cocosoft;
    }

    public String getIcs() {
        return ics;
    }

    /**
     * From 2.25 on the server computes price estimates (c2_25.GetEstimates) instead of cost estimates.
     */
    public boolean hasResourceEstimate() {
        // A server passing this also passes the 2.24 check below.
        return isCocosoftAtLeast(2, 25);
    }

    /**
     * From 2.24 on the server lists the reservations changed in the last seconds.
     */
    public boolean canGetReservationsWithChangesInLastXSeconds() {
        return isCocosoftAtLeast(2, 24);
    }

    /**
     * Compares "major.minor[...]" numerically; an unreadable version counts as older.
     */
    private boolean isCocosoftAtLeast(int major, int minor) {
        try {
            // "2.25.1" gives 2 and 25; "3" gives minor 0; "2.x" or a null cocosoft ends in the
            // catch and gives false.
            String[] parts = cocosoft.split("\\.");
            int actualMajor = Integer.parseInt(parts[0].trim());
            int actualMinor = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0;
            // && binds tighter than ||: a newer major, or the same major with at least the minor.
            return actualMajor > major || actualMajor == major && actualMinor >= minor;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
