/*
 * Base for one labelled form row. getRow inflates an editable or read-only vertical layout, fills
 * the label from BBCode rendered as HTML with clickable links, and puts the widget from the
 * subclass into the row's custom_fields_layout. Subclasses decide whether the field is shown,
 * check its value, return it and list their input widgets. The built row is cached and reused
 * until a call asks for a new one.
 */
package com.zendavio.basebookingapp.custom_fields;

import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.cocosoftrestapi.tools.Tools;

import java.util.List;

public abstract class AbstractFieldView {

    private AbstractWebserviceActivity context;
    private TextView labelView;
    private String label;
    /**
     * Cached row. Later getRow calls with createNew false return it unchanged.
     */
    private LinearLayout row;

    public AbstractFieldView(AbstractWebserviceActivity context, String label) {
        this.context = context;
        this.label = label;
    }

    public AbstractWebserviceActivity getContext() {
        return context;
    }

    protected String getLabel() {
        return label;
    }

    public TextView getLabelView() {
        return labelView;
    }

    /**
     * Returns null for a field that is not shown. Otherwise it returns the cached row, or builds
     * one when there is none or createNew is true.
     */
    public View getRow(boolean createNew, boolean editable, boolean isLastEditText) {
        LinearLayout result = null;
        if(isShown()) {
            if(createNew) {
                row = null;
            }
            if(row == null) {
                if(editable) {
                    row = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.custom_field_vertical_items_editable, null);
                }
                else {
                    row = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.custom_field_vertical_items, null);
                }
                TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                        TableRow.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, 0, 0, 0);
                row.setLayoutParams(layoutParams);
                // labelView is set only here, so getLabelView returns null until a row has been
                // built.
                labelView = (TextView) row.findViewById(R.id.custom_field_textViewLabel);
                labelView.setText(Html.fromHtml(Tools.bbcode(getLabel())));
                labelView.setMovementMethod(LinkMovementMethod.getInstance());
                // getValueView runs even for a read-only row, so subclass widget fields read later
                // by getValue and checkValue exist either way. Its view is then replaced by the
                // read-only one.
                View valueView = getValueView(isLastEditText);
                if(!editable) {
                    valueView = getUneditableValueView();
                }
                LinearLayout customFieldsLayout = (LinearLayout) row.findViewById(R.id.custom_fields_layout);
                customFieldsLayout.addView(valueView);
            }
            result = row;
        }
        return result;
    }

    @Override
    public String toString() {
        return "FieldView: " + getLabel();
    }

    public abstract boolean isShown();

    public abstract String checkValue();

    public abstract List<View> getEditableViews();

    abstract public View getValueView(boolean isLastEditText);

    abstract public View getUneditableValueView();

    public abstract Object getValue();

}
