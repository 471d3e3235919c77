/*
 * Builds a form and keeps its fields in display order: parameter fields first, then visible custom
 * fields when the configuration enables them, then any trailing parameter fields. Each shown
 * field's row is added to the given layout on construction. checkFields, setEnabled and
 * setClickable then act on that same list.
 */
package com.zendavio.basebookingapp.custom_fields;

import android.view.View;
import android.widget.LinearLayout;

import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.cocosoftrestapi.entities.CustomField;
import com.zendavio.cocosoftrestapi.entities.CustomFieldValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FieldViewHolder {

    private ArrayList<AbstractFieldView> allFields = new ArrayList<>();

    public FieldViewHolder(ArrayList<ParameterFieldView> fieldsBeforeCustomFields,
                           ArrayList<CustomField> customFields, ArrayList<ParameterFieldView> fieldsAfterCustomFields,
                           Map<Integer, CustomFieldValue> values, AbstractWebserviceActivity context,
                           LinearLayout layout, boolean editable ) {
        // fieldsBeforeCustomFields must not be null, while fieldsAfterCustomFields may be.
        allFields.addAll(fieldsBeforeCustomFields);
        if(context.getRuntimeConfiguration().getReservationConfiguration().getShowCustomFields()) {
            for(CustomField cf : customFields) {
                if(cf.isVisible()) {
                    // Values are keyed by field number. A field with no entry gets null and so
                    // starts from its default contents.
                    if(values != null) {
                        allFields.add(CustomFieldView.createFromCustomField(cf,
                                values.get(cf.getFieldNumber()), context));
                    } else {
                        allFields.add(CustomFieldView.createFromCustomField(cf, null, context));
                    }
                }
            }
        }
        if(fieldsAfterCustomFields != null) {
            allFields.addAll(fieldsAfterCustomFields);
        }

        // The target is the field that gets Done, chosen by its place in this list. For fields
        // [text A, checkbox, int B], the list holds [A, B], so only B passes true. If the list is
        // empty, indexOf returns -1, which equals size - 1, so every field passes true. Hidden
        // fields count too, so if the last one is hidden no shown field gets Done.
        ArrayList<AbstractFieldView> editTextFields = new ArrayList<>();
        // add all fields which have a text edit field so we know which field is the last one which
        // supports editing
        for(AbstractFieldView field : allFields) {
            if(field instanceof CustomTextFieldView ||  field instanceof CustomIntFieldView
                    || field instanceof CustomFloatFieldView || field instanceof TextParameterFieldView ) {
                editTextFields.add(field);
            }
        }

        for(int i = 0; i < allFields.size(); i++) {
            AbstractFieldView view = allFields.get(i);
            if(view.isShown()) {
                // createNew is true, so each holder builds fresh rows instead of reusing cached
                // ones.
                layout.addView(view.getRow(true, editable,
                        editTextFields.indexOf(view) == editTextFields.size() - 1));
            }
        }
    }

    /**
     * Returns the shown fields whose checkValue gives a non-empty message. Hidden fields are not
     * checked, and an empty string counts as passing.
     */
    public ArrayList<AbstractFieldView> checkFields() {
        ArrayList<AbstractFieldView> result = new ArrayList<>();
        for(AbstractFieldView cfv : allFields) {
            if(cfv.isShown()) {
                String error = cfv.checkValue();
                if (error != null && error.length() > 0) {
                    result.add(cfv);
                }
            }
        }
        return result;
    }

    public void setEnabled(boolean enabled) {
        for(AbstractFieldView cfv : allFields) {
            List<View> editableViews = cfv.getEditableViews();
            for(View v : editableViews) {
                if(v != null) {
                    v.setEnabled(enabled);
                }
            }
        }
    }

    public void setClickable(boolean clickable) {
        for(AbstractFieldView cfv : allFields) {
            List<View> editableViews = cfv.getEditableViews();
            for(View v : editableViews) {
                // As in setEnabled, null entries are skipped, since a widget exists only once its
                // row has been built.
                if(v != null) {
                    v.setClickable(clickable);
                }
            }
        }

    }

    public ArrayList<AbstractFieldView> getAllFields() {
        return allFields;
    }

}
