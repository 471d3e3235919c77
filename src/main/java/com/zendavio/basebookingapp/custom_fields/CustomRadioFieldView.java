/*
 * Radio-button custom field. Option keys and texts are parsed from the field's selection string,
 * and the parse order is kept for display. The buttons are recorded by key each time the group is
 * built. getValue returns the key of the checked button, or an empty string when none is checked.
 * No validation error is ever reported.
 */
package com.zendavio.basebookingapp.custom_fields;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.cocosoftrestapi.entities.CustomField;
import com.zendavio.cocosoftrestapi.entities.CustomFieldValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CustomRadioFieldView extends CustomFieldView {

    private HashMap<String, RadioButton> radioButtons = new HashMap<>();
    private HashMap<String, String> selectionOptions = new HashMap<>();
    private ArrayList<String> keys = new ArrayList<>();
    private String defaultContents;

    public CustomRadioFieldView(CustomField customField, CustomFieldValue value, AbstractWebserviceActivity context) {
        super(customField, value, context);
        // options are given as "key=text|key=text|..."
        String []optionsArray = customField.getSelectionOptions().split("\\|");
        for(int i = 0; i < optionsArray.length; i++) {
            String []option = optionsArray[i].split("=");
            String key = option[0];
            keys.add(key);
            String text = option[1];
            selectionOptions.put(key, text);
        }
        if(value != null && value.getValueString() != null) {
            defaultContents = value.getValueString();
        } else {
            defaultContents = getCustomField().getDefaultContentString();
        }
    }

    @Override
    public String checkValue() {
        return null;
    }

    @Override
    public View getValueView(boolean isLastEditText) {
        RadioGroup group = new RadioGroup(getContext());
        RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        group.setLayoutParams(layoutParams);
        // Each build replaces the map entries, so getValue always reads the buttons of the latest
        // group.
        for(String key : keys) {
            RadioButton rb  = new RadioButton(getContext());
            rb.setText(selectionOptions.get(key));
            radioButtons.put(key, rb);
            group.addView(rb);
           if(key.equals(defaultContents)) {
                // check takes the button id, which RadioGroup assigns when a child without one is
                // added, so addView has to come first.
                group.check(rb.getId());
            }
        }
        return group;
    }

    @Override
    public View getUneditableValueView() {
        // The read-only view is the full group, with the group and each button disabled.
        RadioGroup view = (RadioGroup) getValueView(false);
        view.setEnabled(false);
        for(int i = 0; i < view.getChildCount(); i++) {
            view.getChildAt(i).setEnabled(false);
        }
        return view;
    }

    @Override
    public CustomFieldValue getValue() {
        // An empty string is sent when no button is checked. It needs getValueView to have run,
        // since radioButtons is otherwise empty and get returns null.
        String result = "";
        for(String key : keys) {
            if (radioButtons.get(key).isChecked()) {
                result = key;
            }
        }
        CustomFieldValue value = new CustomFieldValue();
        value.setValueString(result);
        return value;
    }

    /**
     * Buttons come out in HashMap order, not in option order.
     */
    public List<View> getEditableViews() {
        ArrayList<View> result = new ArrayList<>();
        for(String s : radioButtons.keySet()) {
            result.add(radioButtons.get(s));
        }
        return result;
    }
}
