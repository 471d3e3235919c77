package com.zendavio.cocosoftrestapi.enums;

/**
 * A check the server made for a reservation offer; summary is the overall result.
 */
public enum CheckResult {
    /**
     * Names start lower case, unlike other enums here; renaming changes name(), so keep the
     * spelling.
     */
    summary,
    changeStartDatebackBeforeBegin,
    changeStartPostponeBeforeBegin,
    changeStopDatebackBeforeBegin,
    changeStopDatebackAfterEnd,
    changeStopPostponeBeforeBegin,
    changeStopPostponeAfterEnd,
    changeReservationData,
    beginMinimum,
    beginMaximum,
    durationMinimum,
    durationMaximum,
    terminationDate,
    revokeReservation,
    bookingQuotaCheck,
    nonMovableReservationsWillBeCancelled,
    itemNormallyNotAllowedForCustomer
}
