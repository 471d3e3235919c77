/*
 * A serializable wrapper around one image URL, as held in an entity's image list.
 */
package com.zendavio.cocosoftrestapi.entities;

import java.io.Serializable;

public class ImageHolder implements Serializable {

    private static final long serialVersionUID = 3315519472043409876L;

    private String url;

    public String getUrl() {
        return url;
    }
}
