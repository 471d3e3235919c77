/*
 * Edits a custom field as a single check box and reports its state as a string value. The
 * constructor picks the starting state once. Each view method inflates a fresh check box that
 * replaces the previous one, and getValue and getEditableViews read the latest box.
 */
package com.zendavio.basebookingapp.custom_fields;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.cocosoftrestapi.entities.CustomField;
import com.zendavio.cocosoftrestapi.entities.CustomFieldValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Check box field. The state travels as the string value "true" or "false"; the field's default
 * string gives the initial state.
 */
public class CustomCheckFieldView extends CustomFieldView {

    private boolean defaultContents;
    private CheckBox checkBox;

    public CustomCheckFieldView(CustomField customField, CustomFieldValue value, AbstractWebserviceActivity context) {
        super(customField, value, context);
        // A stored value wins over the field default. parseBoolean gives true only for "true" in
        // any letter case, so null, "1" or "yes" start unchecked.
        if (value != null && value.getValueString() != null) {
            defaultContents = Boolean.parseBoolean(value.getValueString());
        } else {
            defaultContents = Boolean.parseBoolean(customField.getDefaultContentString());
        }
    }

    @Override
    public String checkValue() {
        // Returns null for every state of the box.
        return null;
    }

    @Override
    public View getValueView(boolean isLastEditText) {
        // Replaces any earlier box, so getValue reads only the latest one and must not run before
        // this method has built one.
        checkBox = (CheckBox) LayoutInflater.from(getContext()).inflate(R.layout.custom_field_checkbox_view, null);
        checkBox.setChecked(defaultContents);
        return checkBox;
    }

    @Override
    public View getUneditableValueView() {
        View checkView = getValueView(false);
        // Built through getValueView, so the disabled box is also the one getValue reads.
        checkView.setEnabled(false);
        return checkView;
    }

    @Override
    public CustomFieldValue getValue() {
        CustomFieldValue value = new CustomFieldValue();
        // Only valueString is set, for example "true" when the box is ticked and "false"
        // otherwise.
        value.setValueString(String.valueOf(checkBox.isChecked()));
        return value;
    }

    @Override
    public List<View> getEditableViews() {
        ArrayList<View> result = new ArrayList<>();
        result.add(checkBox);
        return result;
    }
}
