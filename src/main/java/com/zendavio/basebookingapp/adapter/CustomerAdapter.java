package com.zendavio.basebookingapp.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.cocosoftrestapi.entities.Customer;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows customers by name, for the customer spinners and the customer selection list. In dark
 * mode (a spinner inside a toolbar) the selected name is drawn in the action bar text colour.
 */
public class CustomerAdapter extends ArrayAdapter<Customer> {

    private boolean darkMode;

    /**
     * darkMode is fixed for the adapter's lifetime, so every recycled view gets the same
     * colouring.
     */
    public CustomerAdapter(AbstractWebserviceActivity context, List<Customer> customers, boolean darkMode) {
        // A copy, so entries added here do not change the caller's (cached) list.
        super(context, android.R.layout.simple_list_item_1, new ArrayList<>(customers));
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.darkMode = darkMode;
    }

    /**
     * The index must lie in 0..getCount(), or the underlying list throws. Inserting at 0 puts the
     * customer first.
     */
    public void addCustomer(int index, Customer customer) {
        insert(customer, index);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = (TextView) super.getView(position, convertView, parent);
        // The name is set explicitly; otherwise ArrayAdapter would show the entity's toString.
        textView.setText(getItem(position).getName());
        if (darkMode) {
            // Only the closed spinner view is recoloured. Dropdown rows keep the default colours.
            textView.setTextColor(getContext().getResources().getColor(R.color.actionbar_text));
        }
        return textView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView textView = (TextView) super.getDropDownView(position, convertView, parent);
        textView.setText(getItem(position).getName());
        return textView;
    }
}
