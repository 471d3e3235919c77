package com.zendavio.basebookingapp.configurations;

/**
 * Where a reservation's usage state is shown: in the list, in the summary or in both. The Parcel of
 * ReservationConfiguration stores the ordinal, so the order must not change.
 */
public enum ReservationUsageStateVisibility {
    /**
     * VisibleInBoth is ordinal 0, VisibleInList is 1 and VisibleInSummary is 2 in that Parcel.
     */
    VisibleInBoth, VisibleInList, VisibleInSummary
}
