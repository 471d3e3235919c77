/*
 * Input kinds a custom field can take: choice, text, number, flag, date-time.
 */
package com.zendavio.cocosoftrestapi.enums;

public enum CustomFieldType {
    DropDownField,
    TextField,
    IntField,
    FloatField,
    CheckBoxField,
    DateTimeField,
    RadioButtonField
}
