/*
 * A category entity that adds a name and an optional remark to the id and images it inherits.
 */
package com.zendavio.cocosoftrestapi.entities;

import java.io.Serializable;

/**
 * A vehicle category (e.g. "Compact car").
 */
public class Category extends AbstractImageEntity implements Serializable {

    private static final long serialVersionUID = 4983313467962218735L;

    private String name;
    private String remark;

    public String getName() {
        return name;
    }

    /**
     * Null and empty remarks both count as absent.
     */
    public boolean hasRemark() {
        return remark != null && !remark.isEmpty();
    }

    public String getRemark() {
        return remark;
    }
}
