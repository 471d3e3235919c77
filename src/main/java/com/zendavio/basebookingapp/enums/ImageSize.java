/*
 * Lists the three image sizes the app distinguishes.
 */
package com.zendavio.basebookingapp.enums;

public enum ImageSize {
    full, listThumbnail, fabThumbnail
}
