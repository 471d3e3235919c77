/*
 * Holds the entered value of a custom field in four nullable slots: integer, string, float and
 * date-time. The setters are independent, so none clears the others and more than one slot can be
 * filled at once. The class does not override equals, so two instances are equal only if they are
 * the same object.
 */
package com.zendavio.cocosoftrestapi.entities;

import java.io.Serializable;
import java.util.Date;

public class CustomFieldValue implements Serializable {

	private static final long serialVersionUID = -3027638603234559100L;
	private Integer valueInt32;
	private String valueString;
	private Float valueFloat;
	private Date valueDateTime;

	public Integer getValueInt32() {
		return valueInt32;
	}

	public void setValueInt32(Integer valueInt32) {
		this.valueInt32 = valueInt32;
	}

	public String getValueString() {
		return valueString;
	}

	public void setValueString(String valueString) {
		this.valueString = valueString;
	}

	public Float getValueFloat() {
		return valueFloat;
	}

	public void setValueFloat(Float valueFloat) {
		this.valueFloat = valueFloat;
	}

	public Date getValueDateTime() {
		return valueDateTime;
	}

	public void setValueDateTime(Date valueDateTime) {
		this.valueDateTime = valueDateTime;
	}

	/**
	 * Lists all four slots, so unset ones appear as null.
	 */
	@Override
	public String toString() {
		return "CustomFieldValue [valueInt32=" + valueInt32 + ", valueString="
				+ valueString + ", valueFloat=" + valueFloat
				+ ", valueDateTime=" + valueDateTime + "]";
	}
}
