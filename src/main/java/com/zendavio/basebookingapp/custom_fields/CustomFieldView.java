/*
 * Base for fields defined by a server-side CustomField. The static factory picks the subclass from
 * the field type. Visibility and label are both read live from the CustomField. Subclasses read
 * the passed value themselves to set their initial contents.
 */
package com.zendavio.basebookingapp.custom_fields;

import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.cocosoftrestapi.entities.CustomField;
import com.zendavio.cocosoftrestapi.entities.CustomFieldValue;

public abstract class CustomFieldView extends AbstractFieldView {

    private CustomField customField;

    public CustomFieldView(CustomField customField, CustomFieldValue value, AbstractWebserviceActivity context) {
        super(context, customField.getLabel());
        this.customField = customField;
    }

    /**
     * A type outside the seven listed cases leaves view null, and null is returned.
     */
    public static CustomFieldView createFromCustomField(CustomField cf, CustomFieldValue value,
            AbstractWebserviceActivity context) {
        CustomFieldView view = null;
        switch(cf.getType()) {
            case DropDownField:
                view = new CustomListFieldView(cf, value, context);
                break;
            case TextField:
                view = new CustomTextFieldView(cf, value, context);
                break;
            case IntField:
                view = new CustomIntFieldView(cf, value, context);
                break;
            case FloatField:
                view = new CustomFloatFieldView(cf, value, context);
                break;
            case CheckBoxField:
                view = new CustomCheckFieldView(cf, value, context);
                break;
            case DateTimeField:
                view = new CustomDateFieldView(cf, value, context);
                break;
            case RadioButtonField:
                view = new CustomRadioFieldView(cf, value, context);
                break;
        }
        return view;
    }

    public CustomField getCustomField() {
        return customField;
    }

    @Override
    public boolean isShown() {
        return customField.isVisible();
    }

    @Override
    protected String getLabel() {
        return customField.getLabel();
    }

    public boolean isVisibleToUser() {
        return customField.isVisible();
    }

    @Override
    public abstract CustomFieldValue getValue();
}
