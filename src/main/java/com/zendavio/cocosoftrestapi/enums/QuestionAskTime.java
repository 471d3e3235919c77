/*
 * When a question is asked: before PIN, before key, after trip.
 */
package com.zendavio.cocosoftrestapi.enums;

public enum QuestionAskTime {
    BeforeInputOfPin,
    BeforeKeyWithdrawal,
    AfterEndOfTrip
}
