/*
 * A station entity with a name, GPS position, optional remark, geo-fence flag and city id; the
 * city id is the only field with a setter.
 */
package com.zendavio.cocosoftrestapi.entities;

import java.io.Serializable;

/**
 * A station.
 */
public class Location extends AbstractImageEntity implements Serializable {

    private static final long serialVersionUID = -1130792650400776012L;

    private String name;
    private GPSPosition position;
    private String remark;
    private Boolean hasGeoFence;
    private Integer cityId;

    public String getName() {
        return name;
    }

    public GPSPosition getPosition() {
        return position;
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

    /**
     * Like {@link MapElement#hasGeoFence()}, a station has a geo fence unless the server says otherwise.
     */
    public boolean hasGeoFence() {
        // The null check guards the unboxing: null yields true, and only Boolean.FALSE yields
        // false.
        return hasGeoFence == null || hasGeoFence;
    }

    public Integer getCityId() {
        return cityId;
    }

    public void setCityId(Integer cityId) {
        this.cityId = cityId;
    }
}
