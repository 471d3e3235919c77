package com.zendavio.cocosoftrestapi.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.zendavio.cocosoftrestapi.enums.MapElementType;
import com.zendavio.cocosoftrestapi.tools.Tools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A {@link MapElement} consists of an id, a {@link MapElementType}, a name, an optional cityId,
 * an optional {@link GPSPosition}, an optional description, the number of total items and the number of available items.
 */
public class MapElement implements Serializable, ClusterItem, Parcelable {

	private static final long serialVersionUID = 6569213200578285463L;

	private int id;
	private MapElementType type;
	private String name;
	private Integer cityId;
	private GPSPosition position;
	private String description;
	private int numberOfTotalItems;
	private int numberOfAvailableItems;
	private List<Integer> categories;
    private Item representativeItem;
	private Integer representativeCategoryId;
    private Boolean hasGeoFence;
    private ImageMap imageMap;

    public boolean hasImageMap() {
        return imageMap != null;
    }

    public ImageMap getImageMap() {
        return imageMap;
    }

    /**
     * Defaults to false for elements of type {@link MapElementType#Item} and true otherwise, if not set.
     */
    public Boolean hasGeoFence() {
        // The default is computed once and cached in the field, so later changes to type do not
        // change the answer.
        if (hasGeoFence == null) {
            if (type == MapElementType.Item) {
                hasGeoFence = false;
            } else {
                hasGeoFence = true;
            }
        }
        return hasGeoFence;
    }

    public MapElement() {
	}
	
	/**
	 * Constructor without cityId, description, total item count, representative category, geofence flag and image map.
	 */
	public MapElement(int id, MapElementType type, String name, GPSPosition position, int numberOfAvailableItems, List<Integer> categories, Item representativeItem) {
		this.id = id;
		this.type = type;
		this.name = name;
		this.position = position;
		this.numberOfAvailableItems = numberOfAvailableItems;
		this.categories = categories;
        this.representativeItem = representativeItem;
	}

	/** {@link Parcelable} constructor **/
	protected MapElement(Parcel in) {
		// Read order must match writeToParcel exactly: any field added, removed or reordered on
		// one side must change on the other, or every later field is read from the wrong bytes.
		id = in.readInt();
		int tmpType = in.readInt();
		// -1 marks a null type, as written by writeToParcel. Ordinals tie the parcel to the enum's
		// declaration order, so reordering MapElementType constants maps old values to different
		// types.
		type = tmpType == -1 ? null : MapElementType.values()[tmpType];
		name = in.readString();
		cityId = (Integer) in.readValue(Integer.class.getClassLoader());
		position = (GPSPosition) in.readSerializable();
		description = in.readString();
		numberOfTotalItems = in.readInt();
		numberOfAvailableItems = in.readInt();
		// readList appends into an existing list, so a fresh one is created first. A null list
		// written by writeList comes back as an empty list here, not null.
		categories = new ArrayList<Integer>();
		in.readList(categories, Integer.class.getClassLoader());
        representativeItem = (Item) in.readSerializable();
        representativeCategoryId = (Integer) in.readValue(Integer.class.getClassLoader());
        hasGeoFence = (Boolean) in.readValue(Boolean.class.getClassLoader());
        imageMap = (ImageMap) in.readSerializable();
    }
	
	public MapElement(int id, MapElementType type, String name, Integer cityId, GPSPosition position, String description,
                      int numberOfTotalItems, int numberOfAvailableItems, List<Integer> categories, Item representativeItem, Integer representativeCategoryId, Boolean hasGeoFence, ImageMap imageMap) {
		this.id = id;
		this.type = type;
		this.name = name;
		this.cityId = cityId;
		this.position = position;
		this.description = description;
		this.numberOfTotalItems = numberOfTotalItems;
		this.numberOfAvailableItems = numberOfAvailableItems;
		this.categories = categories;
        this.representativeItem = representativeItem;
		this.representativeCategoryId = representativeCategoryId;
        this.hasGeoFence = hasGeoFence;
        this.imageMap = imageMap;
	}
	
	/**
	 * 
	 * @return int id of this {@link MapElement}
	 */
	public int getId() {
		return id;
	}

	/**
	 * 
	 * @return {@link MapElementType} of this {@link MapElement}
	 */
	public MapElementType getType() {
		return type;
	}

	/**
	 * 
	 * @return the name of this {@link MapElement}
	 */
	public String getName() {
		return name;
	}

	/**
	 * 
	 * @return an Integer ID of the city this {@link MapElement} is located in or null, if cityId is not available
	 */
	public Integer getCityId() {
		return cityId;
	}

	/**
	 * 
	 * @return {@link GPSPosition} of this {@link MapElement} or null if the {@link GPSPosition} is not available.
	 */
	public GPSPosition getGPSPosition() {
		// Positions rejected by Tools.isGPSPositionLegal are hidden as null, so callers never see
		// an illegal position even though the raw field still holds it.
		return Tools.isGPSPositionLegal(position) ? position : null;
	}

	/**
	 * 
	 * @return true, if a description is available for this {@link MapElement}; else false
	 */
	public boolean hasDescription() {
		// Null and empty descriptions both count as absent.
		return description == null || description.isEmpty() ? false : true;
	}
	
	/**
	 * 
	 * @return description as a {@link String} or null if there isn't any available
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * 
	 * @return int number of total items for this {@link MapElement}
	 */
	public int getNumberOfTotalItems() {
		return numberOfTotalItems;
	}

	/**
	 * 
	 * @return int number of available items for this {@link MapElement}
	 */
	public int getNumberOfAvailableItems() {
		return numberOfAvailableItems;
	}
	
	public List<Integer> getCategories() {
        return categories;
	}

    public Item getRepresentativeItem() {
        return representativeItem;
    }

    /**
	 * 
	 * @return Integer representative category id for this {@link MapElement}
	 */
	public Integer getRepresentativeCategoryId() {
		return representativeCategoryId;
	}

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("MapElement [");
        sb.append("id=").append(id);
        sb.append(", type=").append(type);
        sb.append(", name=").append(name);
        sb.append(", cityId=").append(cityId);
        sb.append(", position=").append(position);
        sb.append(", description=").append(description);
        sb.append(", numberOfTotalItems=").append(numberOfTotalItems);
        sb.append(", numberOfAvailableItems=").append(numberOfAvailableItems);
        sb.append(", categories=").append(categories);
        sb.append(", representativeItem=").append(representativeItem);
        sb.append(", representativeCategoryId=").append(representativeCategoryId);
        sb.append(']');
        return sb.toString();
    }

    /**
     * Equality uses only id and type, so two elements with the same id and type are equal even if
     * their counts, name or position differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        MapElement that = (MapElement) o;

        if (id != that.id)
            return false;
        if (type != that.type)
            return false;

        return true;
    }

    /**
     * Uses the same fields as equals, keeping equal elements in the same hash bucket.
     */
    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        return result;
    }

    @Override
    public LatLng getPosition() {
        GPSPosition gpsPosition = getGPSPosition();
        return gpsPosition != null ? new LatLng(gpsPosition.getLatitude(), gpsPosition.getLongitude()) : null;
    }

    // region Parcelable interface implementation

    @Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		// A null type is encoded as -1, since no ordinal is negative.
		dest.writeInt(type == null ? -1 : type.ordinal());
		dest.writeString(name);
		dest.writeValue(cityId);
		dest.writeSerializable(position);
		dest.writeString(description);
		dest.writeInt(numberOfTotalItems);
		dest.writeInt(numberOfAvailableItems);
		dest.writeList(categories);
        dest.writeSerializable(representativeItem);
        dest.writeValue(representativeCategoryId);
        dest.writeValue(hasGeoFence);
        dest.writeSerializable(imageMap);
    }

	/**
	 * Required by Parcelable; each parcel is read back through the Parcel constructor.
	 */
	public static final Parcelable.Creator<MapElement> CREATOR = new Parcelable.Creator<MapElement>() {
		@Override
		public MapElement createFromParcel(Parcel in) {
			return new MapElement(in);
		}

		@Override
		public MapElement[] newArray(int size) {
			return new MapElement[size];
		}
	};

	// endregion


    public static class ImageMap implements Serializable {
        private ArrayList<ImageHolder> location;
        private ArrayList<ImageHolder> item;
        private ArrayList<ImageHolder> category;

        /**
         * Returns the URL of the list's last entry. An empty list throws IndexOutOfBoundsException
         * and a null list throws NullPointerException.
         */
        public String getLastLocationURL() {
            return location.get(location.size() - 1).getUrl();
        }

        /**
         * Same rule as getLastLocationURL, applied to the item images.
         */
        public String getLastItemURL() {
            return item.get(item.size() - 1).getUrl();
        }

        /**
         * Same rule as getLastLocationURL, applied to the category images.
         */
        public String getLastCategoryURL() {
            return category.get(category.size() - 1).getUrl();
        }

        public ArrayList<ImageHolder> getLocation() {
            return location;
        }

        public ArrayList<ImageHolder> getItem() {
            return item;
        }

        public ArrayList<ImageHolder> getCategory() {
            return category;
        }
    }
}
