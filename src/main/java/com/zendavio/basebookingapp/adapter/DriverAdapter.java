package com.zendavio.basebookingapp.adapter;

import android.widget.ArrayAdapter;

import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.cocosoftrestapi.entities.Driver;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner adapter for the drivers of the selected customer, shown with their toString.
 */
public class DriverAdapter extends ArrayAdapter<Driver> {

    private ArrayList<Driver> drivers;

    public DriverAdapter(AbstractWebserviceActivity context, ArrayList<Driver> drivers) {
        // The adapter works on this very list, so getDrivers reflects what clear and addAll do in
        // setDrivers.
        super(context, android.R.layout.simple_spinner_item, drivers);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.drivers = drivers;
    }

    public List<Driver> getDrivers() {
        return drivers;
    }

    /**
     * Replaces the shown drivers; the list passed in is copied, not kept.
     */
    public void setDrivers(List<Driver> drivers) {
        // Auto-notify is switched off so that clear and addAll together cause one refresh rather
        // than two.
        setNotifyOnChange(false);
        clear();
        addAll(drivers);
        notifyDataSetChanged();
    }
}
