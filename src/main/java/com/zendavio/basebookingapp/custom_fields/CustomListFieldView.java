/*
 * Builds a single-choice drop-down from the field's option string, keeping keys and texts as two
 * lists in the same order so that one index finds both. The preselected key, taken from the stored
 * value or else the field's default, sets the spinner's start position and the text shown
 * read-only. getValue reads the key at the spinner's current position, so getValueView must be
 * called first.
 */
package com.zendavio.basebookingapp.custom_fields;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.cocosoftrestapi.entities.CustomField;
import com.zendavio.cocosoftrestapi.entities.CustomFieldValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Drop-down field with one choice. Options are given as "key=text|key=text" like those of
 * CustomRadioFieldView; the texts are shown and the chosen key is stored as the value.
 */
public class CustomListFieldView extends CustomFieldView {

    private ArrayList<String> keys = new ArrayList<>();
    private ArrayList<String> texts = new ArrayList<>();
    private String defaultContents;
    private Spinner spinner;

    public CustomListFieldView(CustomField customField, CustomFieldValue value, AbstractWebserviceActivity context) {
        super(customField, value, context);
        // Each option needs an '=': for "a=Apple|b=Banana" keys become [a, b] and texts become
        // [Apple, Banana]. A text is cut at any further '=', and an option without '=' throws.
        for (String option : customField.getSelectionOptions().split("\\|")) {
            String[] keyAndText = option.split("=");
            keys.add(keyAndText[0]);
            texts.add(keyAndText[1]);
        }
        if (value != null && value.getValueString() != null) {
            defaultContents = value.getValueString();
        } else {
            defaultContents = customField.getDefaultContentString();
        }
    }

    @Override
    public String checkValue() {
        // Never reports an error; any selected key is accepted.
        return null;
    }

    @Override
    public View getValueView(boolean isLastEditText) {
        spinner = (Spinner) LayoutInflater.from(getContext()).inflate(R.layout.custom_field_spinner_view, null);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, texts);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // A default that matches no key leaves the first option selected.
        if (keys.contains(defaultContents)) {
            spinner.setSelection(keys.indexOf(defaultContents), false);
        }
        return spinner;
    }

    @Override
    public View getUneditableValueView() {
        TextView textView = (TextView) LayoutInflater.from(getContext()).inflate(
                R.layout.custom_field_textview_view, null);
        // Shows the text of the preselected key, or nothing if that key is not among the options.
        textView.setText(keys.contains(defaultContents) ? texts.get(keys.indexOf(defaultContents)) : "");
        return textView;
    }

    @Override
    public CustomFieldValue getValue() {
        CustomFieldValue value = new CustomFieldValue();
        // With the options above, position 1 stores the key "b", not the shown text "Banana".
        value.setValueString(keys.get(spinner.getSelectedItemPosition()));
        return value;
    }

    @Override
    public List<View> getEditableViews() {
        ArrayList<View> result = new ArrayList<>();
        result.add(spinner);
        return result;
    }
}
