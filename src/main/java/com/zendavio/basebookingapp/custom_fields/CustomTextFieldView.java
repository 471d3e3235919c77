/*
 * Single-line text custom field. It suggests earlier entries made under the same label. checkValue
 * tests the text against the field's regular expression and, when the text passes and is
 * non-empty, saves it for future suggestions. The read-only view shows the initial text with links
 * made clickable.
 */
package com.zendavio.basebookingapp.custom_fields;

import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.zendavio.androidtools.GeneralTools;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.tools.AutocompleteCacheAdapter;
import com.zendavio.cocosoftrestapi.entities.CustomField;
import com.zendavio.cocosoftrestapi.entities.CustomFieldValue;

import java.util.ArrayList;
import java.util.List;

public class CustomTextFieldView extends CustomFieldView {

    private AppCompatAutoCompleteTextView editText;
    private String defaultContents;

    public CustomTextFieldView(CustomField customField, CustomFieldValue value, AbstractWebserviceActivity context) {
        super(customField, value, context);
        if(value != null && value.getValueString() != null) {
            defaultContents = value.getValueString();
        } else {
            // Without a value, the field's default string is used; a field without one starts
            // empty.
            defaultContents = getCustomField().getDefaultContentString() != null ? getCustomField().getDefaultContentString() : "";
        }
    }

    @Override
    public String checkValue() {
        // matches needs the whole text to fit the pattern. For example, "[0-9]{4}" rejects
        // "12345". A null or empty pattern accepts anything, and isAllowNullValues is not
        // consulted. Running checkValue is also what records valid entries for autocomplete.
        String value = editText.getText().toString();
        String errorMessage;
        if(getCustomField().getPattern() != null && getCustomField().getPattern().length() != 0 &&
                !value.matches(getCustomField().getPattern())) {
            errorMessage = getCustomField().getErrorMessage();
        } else {
            if(editText.getText().length() != 0) {
                AutocompleteCacheAdapter.addNewValue(getContext(), getLabel(), editText.getText().toString());
            }
            errorMessage = null;
        }
        return errorMessage;
    }

    @Override
    public View getValueView(boolean isLastEditText) {
        editText = new AppCompatAutoCompleteTextView(getContext());
        // The id comes from the label's hash, so two fields with the same label get the same id.
        editText.setId(getLabel().hashCode());
        editText.setText(defaultContents);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        if(isLastEditText) {
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        } else {
            editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        }
        editText.setSingleLine();
        // AutoCompleteTextView applies a threshold of 1 for values of zero or less.
        editText.setThreshold(0);
        editText.setAdapter(AutocompleteCacheAdapter.getArrayAdapterForField(getContext(), getLabel()));
        return editText;
    }

    @Override
    public View getUneditableValueView() {
        TextView textView = (TextView) LayoutInflater.from(getContext()).inflate(
                R.layout.custom_field_textview_view, null);
        // Shows the initial contents, not any text typed into an editable view.
        GeneralTools.putTextToTextViewInclLinks(textView, defaultContents);
        return textView;
    }

    @Override
    public CustomFieldValue getValue() {
        CustomFieldValue value = new CustomFieldValue();
        // Returns the text as it stands, with an empty string for an empty field and never null.
        value.setValueString(editText.getText().toString());
        return value;
    }

    public List<View> getEditableViews() {
        ArrayList<View> result = new ArrayList<>();
        result.add(editText);
        return result;
    }
}
