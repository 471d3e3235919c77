/*
 * Describes one custom input field: its number, label, error text, type and visibility, plus four
 * groups of constraint values for text, float, integer and date input. The field comments say each
 * group is sent either complete or not at all. The constructor takes all twenty values and stores
 * them without any checks, and the getters return them unchanged. Identity rests on fieldNumber
 * alone: equals and hashCode ignore every other field.
 */
package com.zendavio.cocosoftrestapi.entities;

import com.zendavio.cocosoftrestapi.enums.CustomFieldType;

import java.io.Serializable;
import java.util.Date;

public class CustomField implements Serializable {

	/**
	 * Fixed serialization version, so changing it makes earlier serialized instances fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = -5538166732671798699L;
	/**
	 * Sole key used by equals and hashCode; may be null, and null counts as a value of its own.
	 */
	private Integer fieldNumber;
	private String label;
	private String errorMessage;
	private CustomFieldType type;
	private boolean isVisible;

	// Either all or none of the following fields are provided:
	private String pattern;
	// content = REGEX_PATTERN
	private String selectionOptions;
	// content = ^option1|option2$
	private Integer optionCountRequired;
	// content = 15
	private String selectedValuesSeparator;
	// content = ; etc.
	private String defaultContentString;
	// content = ALPHANUMERIC_UNLIMITED
	private boolean allowNullValues;
	// content = true

	// Either all or none of the following fields are provided:
	private Float minFloat;
	/**
	 * Float bounds are kept as given; nothing here checks that minFloat is not above maxFloat.
	 */
	private Float maxFloat;
	private Float defaultContentsFloat;

	// Either all or none of the following fields are provided:
	private Integer minInt;
	private Integer maxInt;
	private Integer defaultContentsInt;

	// Either all or none of the following fields are provided:
	private Date minDateTime;
	private Date maxDateTime;
	private Date defaultContentsDateTime;

    /**
     * Arguments are positional, and several neighbours share a type (Float, Integer, Date
     * triples), so swapping two of them still compiles and is stored silently.
     */
    public CustomField(
            Integer fieldNumber,
            String label,
            String errorMessage,
            CustomFieldType type,
            boolean isVisible,
            String pattern,
            String selectionOptions,
            Integer optionCountRequired,
            String selectedValuesSeparator,
            String defaultContentString,
            boolean allowNullValues,
            Float minFloat,
            Float maxFloat,
            Float defaultContentsFloat,
            Integer minInt,
            Integer maxInt,
            Integer defaultContentsInt,
            Date minDateTime,
            Date maxDateTime,
            Date defaultContentsDateTime) {
        super();
        this.fieldNumber = fieldNumber;
        this.label = label;
        this.errorMessage = errorMessage;
        this.type = type;
        this.isVisible = isVisible;
        this.pattern = pattern;
        this.selectionOptions = selectionOptions;
        this.optionCountRequired = optionCountRequired;
        this.selectedValuesSeparator = selectedValuesSeparator;
        this.defaultContentString = defaultContentString;
        this.allowNullValues = allowNullValues;
        this.minFloat = minFloat;
        this.maxFloat = maxFloat;
        this.defaultContentsFloat = defaultContentsFloat;
        this.minInt = minInt;
        this.maxInt = maxInt;
        this.defaultContentsInt = defaultContentsInt;
        this.minDateTime = minDateTime;
        this.maxDateTime = maxDateTime;
        this.defaultContentsDateTime = defaultContentsDateTime;
    }

    public Integer getFieldNumber() {
		return fieldNumber;
	}

	public String getLabel() {
		return label;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public CustomFieldType getType() {
		return type;
	}

	public boolean isVisible() {
		return isVisible;
	}

	public String getPattern() {
		return pattern;
	}

	public String getSelectionOptions() {
		return selectionOptions;
	}

	public Integer getOptionCountRequired() {
		return optionCountRequired;
	}

	public String getSelectedValuesSeparator() {
		return selectedValuesSeparator;
	}

	public String getDefaultContentString() {
		return defaultContentString;
	}

	public boolean isAllowNullValues() {
		return allowNullValues;
	}

	public Float getMinFloat() {
		return minFloat;
	}

	public Float getMaxFloat() {
		return maxFloat;
	}

	public Float getDefaultContentsFloat() {
		return defaultContentsFloat;
	}

	public Integer getMinInt() {
		return minInt;
	}

	public Integer getMaxInt() {
		return maxInt;
	}

	public Integer getDefaultContentsInt() {
		return defaultContentsInt;
	}

	public Date getMinDateTime() {
		return minDateTime;
	}

	public Date getMaxDateTime() {
		return maxDateTime;
	}

	public Date getDefaultContentsDateTime() {
		return defaultContentsDateTime;
	}

	@Override
	public String toString() {
		// Prints every field, including nulls, which show as the text null.
		return "CustomField [fieldNumber=" + fieldNumber + ", label=" + label
				+ ", errorMessage=" + errorMessage + ", type=" + type
				+ ", isVisible=" + isVisible + ", pattern=" + pattern
				+ ", selectionOptions=" + selectionOptions
				+ ", optionCountRequired=" + optionCountRequired
				+ ", selectedValuesSeparator=" + selectedValuesSeparator
				+ ", defaultContentString=" + defaultContentString
				+ ", allowNullValues=" + allowNullValues + ", minFloat="
				+ minFloat + ", maxFloat=" + maxFloat + ", defaultContentsFloat="
				+ defaultContentsFloat + ", minInt=" + minInt + ", maxInt="
				+ maxInt + ", defaultContentsInt=" + defaultContentsInt
				+ ", minDateTime=" + minDateTime + ", maxDateTime="
				+ maxDateTime + ", defaultContentsDateTime="
				+ defaultContentsDateTime + "]";
	}

	@Override
	public int hashCode() {
		// For fieldNumber 7 this gives 31 * 1 + 7 = 38; a null fieldNumber gives 31.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((fieldNumber == null) ? 0 : fieldNumber.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Two fields with the same fieldNumber but different labels or bounds are equal, and two
		// fields with null fieldNumbers are equal to each other. The getClass check makes a
		// subclass instance unequal to a plain CustomField.
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		CustomField other = (CustomField) obj;
		if (fieldNumber == null) {
			if (other.fieldNumber != null) return false;
		} else if (!fieldNumber.equals(other.fieldNumber)) return false;
		return true;
	}
}
