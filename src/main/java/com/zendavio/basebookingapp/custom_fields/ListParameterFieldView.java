/*
 * Spinner parameter field for picking one item of a list. Each item is shown through its toString.
 * The field counts as shown only when there is more than one item. Its value comes from the
 * spinner when shown, and otherwise from the preselected item or the first item. The read-only
 * view shows only the preselected item.
 */
package com.zendavio.basebookingapp.custom_fields;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.enums.ParameterFieldType;

import java.util.ArrayList;
import java.util.List;

public class ListParameterFieldView<T> extends ParameterFieldView {

    private List<T> list;
    private T selectedItem;
    private Spinner spinner;
    private AdapterView.OnItemSelectedListener onItemSelectedListener;

    /**
     * This constructor leaves the selection listener null.
     */
    public ListParameterFieldView(List<T> list, AbstractWebserviceActivity context,
            T selectedItem, String label, ParameterFieldType type, boolean shown, boolean editable) {
        super(context, label, type, shown, editable);
        this.list = list;
        this.selectedItem = selectedItem;
    }

    public ListParameterFieldView(List<T> list, AbstractWebserviceActivity context,
             T selectedItem, String label, ParameterFieldType type, boolean shown, boolean editable,
            AdapterView.OnItemSelectedListener onItemSelectedListener) {
        super(context, label, type, shown, editable);
        this.list = list;
        this.selectedItem = selectedItem;
        this.onItemSelectedListener = onItemSelectedListener;
    }


    @Override
    public boolean isShown() {
        // A list with zero or one item is not shown, since there is nothing to choose, even when
        // the field was created as shown.
        return super.isShown() && list.size() > 1;
    }

    @Override
    public View getValueView(boolean isLastEditText) {
        spinner = (Spinner) LayoutInflater.from(getContext()).inflate(
                R.layout.custom_field_spinner_view, null);
        // The listener is attached only after the adapter and the initial selection are set.
        spinner.setOnItemSelectedListener(null);
        ArrayAdapter<T> dataAdapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(dataAdapter);
        if(selectedItem != null) {
            // The position is found with equals against the list items.
            spinner.setSelection(dataAdapter.getPosition(selectedItem), false);
        } else {
            spinner.setSelection(0, false);
        }
        spinner.setOnItemSelectedListener(onItemSelectedListener);
        return spinner;
    }

    @Override
    public View getUneditableValueView() {
        // A null preselection shows empty text here, even though getValue would return the first
        // item.
        TextView textView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.custom_field_textview_view, null);
        if(selectedItem != null) {
            textView.setText(selectedItem.toString());
        } else {
            textView.setText("");
        }
        return textView;
    }

    @Override
    public String checkValue() {
        return null;
    }

    @Override
    public T getValue() {
        // When hidden, the preselected item is returned, else the first item; this needs a
        // non-empty list.
        return isShown() ? (T) spinner.getSelectedItem() : selectedItem != null ? selectedItem : list.get(0);
    }

    @Override
    public List<View> getEditableViews() {
        // No spinner is built for a hidden field, so the list stays empty.
        List<View> list = new ArrayList<>();
        if(isShown())
            list.add(spinner);
        return list;
    }
}
