package com.zendavio.cocosoftrestapi.enums;

/**
 * The name is the entity's segment in image URLs.
 */
public enum EntityType {
    /**
     * Renaming a constant changes the image URL segment built from its name.
     */
    Location,
    Item,
    Category
}
