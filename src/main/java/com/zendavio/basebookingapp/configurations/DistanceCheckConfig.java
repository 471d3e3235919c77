package com.zendavio.basebookingapp.configurations;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Distance check for one device type: how far (in metres) the user may be from the vehicle, and
 * what happens in each case the check can end in. JSON:
 * {"MaxDistance": 150, "Consequences": {"PositionKnownButTooFarAway": "Deny", ...}}.
 */
public class DistanceCheckConfig implements Serializable {

    /**
     * The cases in the order the check tests them.
     */
    public enum Case {
        PermissionMissing, LocationServiceOff, PositionUnknown, PositionKnownButTooFarAway
    }

    /**
     * None skips the case, Deny stops the action, Ask lets the user decide.
     */
    public enum Consequence {
        None, Deny, Ask
    }

    /**
     * Stays 0 when it is never set.
     */
    private int maxDistance;
    /**
     * May be null, in which case no case is checked at all.
     */
    private HashMap<Case, Consequence> consequences;

    public int getMaxDistance() {
        return maxDistance;
    }

    /**
     * Returns null when the case has no consequence configured, which means it is not checked.
     */
    public Consequence getConsequenceForCase(Case aCase) {
        return consequences != null ? consequences.get(aCase) : null;
    }
}
