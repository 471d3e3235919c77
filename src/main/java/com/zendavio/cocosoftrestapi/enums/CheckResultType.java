/*
 * Outcome of one server check: passed, passed with warning, or failed.
 */
package com.zendavio.cocosoftrestapi.enums;

public enum CheckResultType {
    Ok,
    Warning,
    NotOk
}
