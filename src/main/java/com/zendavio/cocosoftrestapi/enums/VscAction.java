package com.zendavio.cocosoftrestapi.enums;

/**
 * What a virtual card swipe asks the device to do.
 */
public enum VscAction {
    /**
     * Default is neither restriction; OnlyOpen and OnlyClose each limit the swipe to one action.
     */
    Default,
    OnlyOpen,
    OnlyClose
}
