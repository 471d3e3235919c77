/*
 * Checkbox parameter field. It shows the given text, starts in the given checked state and reports
 * later toggles to the supplied listener. It never reports a validation error. Its value is the
 * checkbox state when the field is shown, or the constructor's flag when it is hidden.
 */
package com.zendavio.basebookingapp.custom_fields;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.enums.ParameterFieldType;

import java.util.ArrayList;
import java.util.List;

public class CheckParameterFieldView extends ParameterFieldView {

    private String text;
    private boolean checked;
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;
    private CheckBox checkBox;

    public CheckParameterFieldView(AbstractWebserviceActivity context, String label, String text,
                                   ParameterFieldType type, boolean checked, boolean shown,
                                   boolean editable,
                                   CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        super(context, label, type, shown, editable);
        this.text = text;
        this.checked = checked;
        this.onCheckedChangeListener = onCheckedChangeListener;
    }

    @Override
    public View getValueView(boolean isLastEditText) {
        checkBox = (CheckBox) LayoutInflater.from(getContext()).inflate(R.layout.custom_field_checkbox_view, null);
        checkBox.setText(text);
        checkBox.setChecked(checked);
        // Attached after the initial state, so building the row does not report a change.
        checkBox.setOnCheckedChangeListener(onCheckedChangeListener);

        return checkBox;
    }

    @Override
    public View getUneditableValueView() {
        // The read-only view is the same checkbox, with its listener, disabled so the user cannot
        // toggle it.
        View checkView = getValueView(false);
        checkView.setEnabled(false);
        return checkView;
    }

    @Override
    public String checkValue() {
        return null;
    }

    @Override
    public Boolean getValue() {
        // When shown, this reads checkBox, which exists only after getRow has built the row. A
        // hidden field falls back to the initial flag.
        return isShown() ? checkBox.isChecked() : checked;
    }

    @Override
    public List<View> getEditableViews() {
        List<View> list = new ArrayList<>();
        // A hidden field builds no checkbox, so it offers no widget to enable or disable.
        if(isShown())
            list.add(checkBox);
        return list;
    }
}
