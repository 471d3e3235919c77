/*
 * Integer custom field. The initial text comes from the stored value, then the field default,
 * otherwise the field starts empty. Missing bounds widen to the full int range. checkValue
 * enforces that the text parses and lies within the range. getValue returns null for text that
 * does not parse, without checking the bounds.
 */
package com.zendavio.basebookingapp.custom_fields;

import android.support.v7.widget.AppCompatAutoCompleteTextView;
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

public class CustomIntFieldView extends CustomFieldView {

    private Integer min;
    private Integer max;
    private Integer defaultContents;
    private EditText editText;


    public CustomIntFieldView(CustomField field, CustomFieldValue value, AbstractWebserviceActivity context) {
        super(field, value, context);
        // With no bound given, the range becomes Integer.MIN_VALUE to Integer.MAX_VALUE, so the
        // range check passes for any text that parses.
        max = field.getMaxInt();
        if(max == null) {
            max = Integer.MAX_VALUE;
        }
        min = field.getMinInt();
        if(min == null) {
            min = Integer.MIN_VALUE;
        }
        // When neither a stored value nor a default exists, defaultContents stays null and both
        // views show empty text.
        if(value != null && value.getValueInt32() != null) {
            setValue(value.getValueInt32());
        } else if(field.getDefaultContentsInt() != null){
            setValue(field.getDefaultContentsInt());
        }


    }



    @Override
    public String checkValue() {
        String s = null;
        // The check is skipped only for empty text on a field that allows nulls. Empty text
        // otherwise fails in parseInt and yields the error message. So does "150" with max 100,
        // through the thrown IllegalArgumentException, and "3000000000", which overflows int.
        if(!editText.getText().toString().isEmpty() ||
                !getCustomField().isAllowNullValues()) {
            try {
                Integer i = Integer.parseInt(editText.getText().toString());
                if(i < min || i > max) {
                    throw new IllegalArgumentException("");
                }
            } catch(Exception e) {
                s = getCustomField().getErrorMessage();
            }
        }
        return s;
    }

    @Override
    public View getValueView(boolean isLastEditText) {
        editText = new AppCompatAutoCompleteTextView(getContext());
        // Plain number input, without the signed or decimal flags that the float field sets.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The last text-entry field of the form gets Done on the keyboard, and every other field
        // gets Next.
        if(isLastEditText) {
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        } else {
            editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        }
        editText.setHint(getCustomField().getLabel());
        if(defaultContents != null)
            editText.setText(defaultContents.toString());
        return editText;
    }

    @Override
    public View getUneditableValueView() {
        TextView textView = (TextView) LayoutInflater.from(getContext()).inflate(
                R.layout.custom_field_textview_view, null);
        if(defaultContents != null) {
            textView.setText(defaultContents.toString());
        } else {
            textView.setText("");
        }
        return textView;
    }

    /**
     * Needs getValueView to have run. Empty or non-integer text gives null instead of a value
     * object.
     */
    @Override
    public CustomFieldValue getValue() {
        CustomFieldValue value = new CustomFieldValue();
        try {
            value.setValueInt32(Integer.parseInt(editText.getText().toString()));
        } catch(Exception e) {
            value = null;
        }
        return value;
    }

    private void setValue(Integer value) {
        defaultContents = value;
        if(defaultContents == null) {
            defaultContents = 0;
        }
    }

    @Override
    public List<View> getEditableViews() {
        ArrayList<View> result = new ArrayList<>();
        result.add(editText);
        return result;
    }

}
