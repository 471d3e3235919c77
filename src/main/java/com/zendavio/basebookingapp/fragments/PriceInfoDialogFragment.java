/*
 * Shows a dialog with the price breakdown of a PriceInfo: fees, distance cost, time cost and
 * total. newInstance stores the PriceInfo in the arguments bundle; onCreateDialog reads it back,
 * finds the four text views and fills them. A switch chooses between after-tax and pre-tax
 * amounts, starts at the value the PriceInfo prefers, and refills the views on every toggle.
 */
package com.zendavio.basebookingapp.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.cocosoftrestapi.entities.c2_25.PriceInfo;

public class PriceInfoDialogFragment extends DialogFragment {
    public static final String PRICE_INFO = "price_info";

    /**
     * These views and priceInfo are assigned in onCreateDialog before fillTextViews first uses
     * them.
     */
    private TextView tv_fees;
    private TextView tv_distance_cost;
    private TextView tv_time_cost;
    private TextView tv_total;
    private PriceInfo priceInfo;

    private AbstractWebserviceActivity parentActivity;

    /**
     * Instantiates a new price info dialog fragment.
     */
    public PriceInfoDialogFragment() {
    }

    public static PriceInfoDialogFragment newInstance(PriceInfo priceInfo) {
        PriceInfoDialogFragment priceInfoDialogFragment = new PriceInfoDialogFragment();
        Bundle bundle = new Bundle();
        // Passing the PriceInfo through the arguments keeps it available when the system recreates
        // the fragment with its arguments.
        bundle.putParcelable(PRICE_INFO, priceInfo);
        priceInfoDialogFragment.setArguments(bundle);
        return priceInfoDialogFragment;
    }


    /**
     * Casts the host activity on first use and caches it; a host that is not an
     * AbstractWebserviceActivity raises ClassCastException.
     */
    private AbstractWebserviceActivity getParentActivity() {
        if (parentActivity == null)
            parentActivity = (AbstractWebserviceActivity) getActivity();
        return parentActivity;
    }

    /**
     * Each view shows one ready-made amount: true reads every value from getAfterTax(), false from
     * getPreTax(); nothing is computed here.
     */
    private void fillTextViews(boolean afterTax) {
        if (afterTax) {
            tv_distance_cost.setText(priceInfo.getDetails().getDistance().getAfterTax().getText());
            tv_fees.setText(priceInfo.getDetails().getFee().getAfterTax().getText());
            tv_time_cost.setText(priceInfo.getDetails().getTime().getAfterTax().getText());
            tv_total.setText(priceInfo.getTotal().getAfterTax().getText());
        } else {
            tv_distance_cost.setText(priceInfo.getDetails().getDistance().getPreTax().getText());
            tv_fees.setText(priceInfo.getDetails().getFee().getPreTax().getText());
            tv_time_cost.setText(priceInfo.getDetails().getTime().getPreTax().getText());
            tv_total.setText(priceInfo.getTotal().getPreTax().getText());
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        LayoutInflater inflater = getActivity().getLayoutInflater();
        priceInfo = getArguments().getParcelable(PRICE_INFO);

        View v = inflater.inflate(R.layout.dialog_price_info, null);
        tv_time_cost = (TextView) v.findViewById(R.id.price_info_time_value);
        tv_distance_cost = (TextView) v.findViewById(R.id.price_info_distance_value);
        tv_fees = (TextView) v.findViewById(R.id.price_info_fees_value);
        tv_total = (TextView) v.findViewById(R.id.price_info_total_value);

        // Must follow the four lookups above, since fillTextViews writes to those views.
        fillTextViews(priceInfo.isAfterTaxPreferred());

        SwitchCompat switchAfterTax = (SwitchCompat) v.findViewById(R.id.price_info_switch_after_tax);
        switchAfterTax.setChecked(priceInfo.isAfterTaxPreferred());
        switchAfterTax.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                fillTextViews(isChecked);
            }
        });

        // The dialog theme comes from the host activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), getParentActivity().getDialogStyle());
        builder.setView(v);
        builder.setTitle(getString(R.string.estimate_detail_dialog_title))
                .setPositiveButton(getString(android.R.string.ok), null);
        return builder.create();
    }


}
