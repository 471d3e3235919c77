package com.zendavio.basebookingapp.custom_fields;

import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.cocosoftrestapi.entities.CustomField;
import com.zendavio.cocosoftrestapi.entities.CustomFieldValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Decimal field. The entered value is limited by InputFilterMinMaxFloat; checkValue reports a text
 * that is not a number, such as an empty field, unless the field allows nulls.
 */
public class CustomFloatFieldView extends CustomFieldView {

    private Float min;
    private Float max;
    private Float defaultContents;
    private EditText editText;


    public CustomFloatFieldView(CustomField customField, CustomFieldValue value, AbstractWebserviceActivity context) {
        super(customField, value, context);
        // A missing bound falls back to the largest float of its sign, so the filter always gets
        // non-null limits.
        max = customField.getMaxFloat();
        if(max == null) {
            max = Float.MAX_VALUE;
        }
        min = customField.getMinFloat();
        if(min == null) {
            min = -Float.MAX_VALUE;
        }
        // An existing value takes priority over the field's default. setValue turns a null default
        // into 0.
        if(value != null && value.getValueFloat() != null) {
            setValue(value.getValueFloat());
        } else {
            setValue(customField.getDefaultContentsFloat());
        }
    }



    @Override
    public String checkValue() {
        return getValue() == null && !getCustomField().isAllowNullValues() ? getCustomField().getErrorMessage() : null;
    }

    @Override
    public View getValueView(boolean isLastEditText) {
        editText = new AppCompatAutoCompleteTextView(getContext());
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        editText.setFilters(new InputFilter[]{ new InputFilterMinMaxFloat(min, max)});
        if(isLastEditText) {
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        } else {
            editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        }
        editText.setHint(getCustomField().getLabel());
        // defaultContents is never null after the constructor, so toString is safe to call here
        // and in the read-only view.
        editText.setText(defaultContents.toString());
        return editText;
    }

    @Override
    public View getUneditableValueView() {
        TextView textView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.custom_field_textview_view, null);
        textView.setText(defaultContents.toString());
        return textView;
    }

    @Override
    public CustomFieldValue getValue() {
        CustomFieldValue value = new CustomFieldValue();
        // Empty text or a text that is not yet a number ("-", ".") gives null, which is how an
        // allowed empty value is sent. It needs getValueView to have run first.
        try {
            value.setValueFloat(Float.parseFloat(editText.getText().toString()));
        } catch(NumberFormatException e) {
            value = null;
        }
        return value;
    }

    private void setValue(Float value) {
        defaultContents = value;
        if(defaultContents == null) {
            defaultContents = 0F;
        }
    }

    @Override
    public List<View> getEditableViews() {
        ArrayList<View> result = new ArrayList<>();
        result.add(editText);
        return result;
    }

}
