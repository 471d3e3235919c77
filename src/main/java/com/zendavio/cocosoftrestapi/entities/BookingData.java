package com.zendavio.cocosoftrestapi.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * VO object for all possible booking attributes like BookingType or Category.
 * 
 *
 */
public class BookingData implements Serializable {

	/**
	 * Changing this id makes previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = 985681141284868941L;

	private ArrayList<BookingType> bookingTypes;
	private ArrayList<Kind> kinds;
	private ArrayList<Category> categories;

	/**
	 * Get a list of all available booking types depending on the current user.
	 * 
	 * @return list of available booking types
	 */
	public ArrayList<BookingType> getBookingTypes() {
		return this.bookingTypes;
	}

	/**
	 * Get a list of all available kinds depending on the current user.
	 * 
	 * @return list of available kinds
	 */
	public ArrayList<Kind> getKinds() {
		return this.kinds;
	}

	/**
	 * Get a list of all available booking categories depending on the current
	 * user.
	 * 
	 * @return list of available booking categories
	 */
	public ArrayList<Category> getCategories() {
		return this.categories;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("BookingData [bookingTypes=");
		builder.append(this.bookingTypes);
		builder.append(", kinds=");
		builder.append(this.kinds);
		builder.append(", categories=");
		builder.append(this.categories);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Returns the first booking type marked as default, or null if none is marked. Throws if
	 * bookingTypes was never set.
	 */
	public BookingType getDefaultBookingType() {
		BookingType defaultBookingType = null;
		for (BookingType candidate: this.bookingTypes)
			if (candidate.isDefault()) {
				defaultBookingType = candidate;
				break;
			}
	  return defaultBookingType;
  }
}
