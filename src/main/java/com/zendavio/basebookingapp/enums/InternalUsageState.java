package com.zendavio.basebookingapp.enums;

/**
 * The usage state of a reservation as the app works it out from the server state and the time.
 */
public enum InternalUsageState {
    Upcoming, NotInUseYet, CurrentlyInUse, CurrentlyInUseAndDelayed, CurrentlyNotUsedButHasAlreadyBeenUsedBefore,
    HasNeverBeenUsedAndUsageTimeIsOver, HasBeenUsedAndUsageIsEnded
}
