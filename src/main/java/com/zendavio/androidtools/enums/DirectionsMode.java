package com.zendavio.androidtools.enums;

/**
 * How the user wants to travel to a target in the maps app.
 */
public enum DirectionsMode {
    walking,
    driving
}
