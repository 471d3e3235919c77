package com.zendavio.basebookingapp.enums;

/**
 * The map type the user picked in the map layout settings.
 */
public enum MapMode {
    Normal, Satellite, Hybrid
}
