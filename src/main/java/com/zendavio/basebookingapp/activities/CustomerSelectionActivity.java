package com.zendavio.basebookingapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.adapter.CustomerAdapter;
import com.zendavio.basebookingapp.enums.StyleType;

/**
 * Lists the customers of the profile; a tap returns the chosen one as "selected_customer" with
 * result code 5555. Used instead of a spinner when there are many customers.
 */
public class CustomerSelectionActivity extends AbstractWebserviceActivity {

    public static final int RESULT_CUSTOMER_SELECTED = 5555;
    public static final String EXTRA_SELECTED_CUSTOMER = "selected_customer";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_selection);
        setTitle(R.string.customer_selection_title);

        final CustomerAdapter adapter = new CustomerAdapter(this, getProfile().getCustomers(), false);
        ListView listView = (ListView) findViewById(R.id.customer_selection_listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setLastUIAction("onCustomerClicked");
                setResult(RESULT_CUSTOMER_SELECTED, new Intent().putExtra(EXTRA_SELECTED_CUSTOMER, adapter.getItem(position)));
                finish();
                useBackTransition();
            }
        });
    }

    @Override
    protected void onBaseInitialized() {
    }

    @Override
    protected boolean useHomeAsBack() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        useBackTransition();
    }

    @Override
    public StyleType getStyleType() {
        return StyleType.normal;
    }
}
