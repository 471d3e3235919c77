/*
 * Base for serializable entities that carry an int id and an optional image list, read through
 * getters only.
 */
package com.zendavio.cocosoftrestapi.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An entity with an id and optional images (items, categories, locations).
 */
public abstract class AbstractImageEntity implements Serializable {

    private static final long serialVersionUID = -6196013580146575021L;

    private int id;
    private ArrayList<ImageHolder> images;

    public AbstractImageEntity() {
    }

    public int getId() {
        return id;
    }

    public boolean hasImages() {
        return images != null && !images.isEmpty();
    }

    public List<ImageHolder> getImages() {
        return images;
    }

    /**
     * Needs hasImages() to be true: a null list throws NullPointerException, and an empty list
     * asks for index -1.
     */
    public String getUrlOfLastImage() {
        return images.get(images.size() - 1).getUrl();
    }
}
