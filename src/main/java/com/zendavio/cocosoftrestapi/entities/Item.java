package com.zendavio.cocosoftrestapi.entities;

import com.zendavio.cocosoftrestapi.tools.Tools;

import java.io.Serializable;

/**
 * VO object for items (e.g. a specific car, bike, etc.).
 * 
 *
 */
public class Item extends AbstractImageEntity implements Serializable {

	/**
	 * Changing this id breaks previously serialized items.
	 */
	private static final long serialVersionUID = -7926677198814782220L;
	private String name;
	private String licencePlate;
	private String equipmentIdentifier;
	private String remark;
	private Integer fuelLevel;
	private GPSPosition latestTripEndPosition;
	private Integer locationId;
	// if null --> false
	private Boolean isItemNotInUseAndGpsPositionUpToDate;
	
	/**
	 * Describes whether the item is not in use and its GPS position is up to date.
	 * 
	 * @return <code>true</code> if the item is not in use and its GPS position is up to date; otherwise <code>false</code>
	 */
	public Boolean getIsItemNotInUseAndGpsPositionUpToDate() {
		// A null value is replaced with false and stored, so this getter changes state and never
		// returns null.
		if (this.isItemNotInUseAndGpsPositionUpToDate == null) {
			this.isItemNotInUseAndGpsPositionUpToDate = false;
		}
		return this.isItemNotInUseAndGpsPositionUpToDate;
	}

	public Item() {
		super();
	}

    public Item(String name, String licencePlate, String equipmentIdentifier, String remark, Integer fuelLevel, GPSPosition latestTripEndPosition, Integer locationId, Boolean isItemNotInUseAndGpsPositionUpToDate) {
        super();
        this.name = name;
        this.licencePlate = licencePlate;
        this.equipmentIdentifier = equipmentIdentifier;
        this.remark = remark;
        this.fuelLevel = fuelLevel;
        this.latestTripEndPosition = latestTripEndPosition;
        this.locationId = locationId;
        this.isItemNotInUseAndGpsPositionUpToDate = isItemNotInUseAndGpsPositionUpToDate;
    }

    /**
	 * Indicates whether this entity has an assigned remark.
	 * 
	 * @return true/false - whether this entity has a remark set
	 */
	public boolean hasRemark() {
		// An empty remark counts as no remark.
		return this.remark != null && !this.remark.isEmpty();
	}

	/**
	 * Only items have a license plate, no other bookable objects
	 *
	 * @return True if there is a licence plate
	 */
	public boolean hasLicensePlate() {
		// An empty plate counts as no plate.
		return this.licencePlate != null && !this.licencePlate.isEmpty();
	}

	/**
	 * Get the name of this item.
	 * 
	 * @return name of this item
	 */
	public String getName() {
	  return this.name;
  }

	/**
	 * Get the license plate of this item.
	 * 
	 * @return license plate of this item
	 */
	public String getLicencePlate() {
	  return this.licencePlate;
  }

	/**
	 * Get the equipment number of this item.
	 * 
	 * @return equipment number of this item
	 */
	public String getEquipmentIdentifier() {
	  return this.equipmentIdentifier;
  }

	/**
	 * Get the remark of this item.
	 * 
	 * @return remark of this item
	 */
	public String getRemark() {
	  return this.remark;
  }

	/**
	 * Get the latest fuel level of this item as value between 0 and 100.
	 * 
	 * @return latest fuel level of this item between 0 and 100
	 */
	public Integer getFuelLevel() {
	  return this.fuelLevel;
  }

	/**
	 * Get the latest GPS position where the latest trip with this item has ended.
	 * 
	 * @return latest GPS position where the latest trip with this item has ended.
	 * 
	 * @see Trip
	 */
	public GPSPosition getLatestTripEndPosition() {
			// A stored position that fails the legality check is hidden as null, though it stays
			// in the field and shows up in toString.
			return Tools.isGPSPositionLegal(this.latestTripEndPosition) ? this.latestTripEndPosition : null;
  }
	
	public Integer getLocationId() {
		return this.locationId;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("Item{");
		sb.append("name='").append(this.name).append('\'');
		sb.append(", licencePlate='").append(this.licencePlate).append('\'');
		sb.append(", equipmentIdentifier='").append(this.equipmentIdentifier).append('\'');
		sb.append(", remark='").append(this.remark).append('\'');
		sb.append(", fuelLevel=").append(this.fuelLevel);
		sb.append(", latestTripEndPosition=").append(this.latestTripEndPosition);
		sb.append(", locationId=").append(this.locationId);
		sb.append(", isItemNotInUseAndGpsPositionUpToDate=").append(this.isItemNotInUseAndGpsPositionUpToDate);
		sb.append('}');
		return sb.toString();
	}
}
