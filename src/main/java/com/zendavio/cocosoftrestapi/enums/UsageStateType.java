package com.zendavio.cocosoftrestapi.enums;

/**
 * How far the use of a reservation's vehicle has got.
 */
public enum UsageStateType {
    /**
     * Two constants mark usage as over: HasNeverBeenUsedAndUsageTimeIsOver and
     * HasBeenUsedAndUsageIsEnded.
     */
    NotInUseYet,
    CurrentlyInUse,
    CurrentlyInUseAndDelayed,
    CurrentlyNotUsedButHasAlreadyBeenUsedBefore,
    HasNeverBeenUsedAndUsageTimeIsOver,
    HasBeenUsedAndUsageIsEnded
}
