/*
 * Base for parameter fields. It stores a type, an editable flag and a shown flag that can be
 * changed later, and isShown returns that flag as given.
 */
package com.zendavio.basebookingapp.custom_fields;

import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.enums.ParameterFieldType;

public abstract class ParameterFieldView extends AbstractFieldView {

    private ParameterFieldType type;
    private boolean shown;
    private boolean editable;

    public ParameterFieldView(AbstractWebserviceActivity context, String label, ParameterFieldType type, boolean shown,
                              boolean editable) {
        super(context, label);
        this.type = type;
        this.shown = shown;
        this.editable = editable;
    }

    public boolean isEditable() {
        return editable;
    }

    public ParameterFieldType getType() {
        return type;
    }

    /**
     * Changing the flag leaves rows already in a layout in place. It affects later getRow,
     * getValue and checkFields calls, and getRow then returns null for a hidden field.
     */
    public void setShown(boolean shown) {
        this.shown = shown;
    }

    @Override
    public boolean isShown() {
        return shown;
    }
}
