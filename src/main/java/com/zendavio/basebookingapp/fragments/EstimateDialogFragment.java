/*
 * Shows a cost estimate's total, formatted as money by the hosting activity, in an alert whose
 * single OK button only closes it.
 */
package com.zendavio.basebookingapp.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.cocosoftrestapi.entities.CostEstimate;

/**
 * Shows the estimated total price of a booking.
 */
public class EstimateDialogFragment extends DialogFragment {
    public static final String ESTIMATE = "estimate";

    /**
     * Passes the estimate through the arguments bundle, which Android keeps when it recreates the
     * fragment.
     */
    public static EstimateDialogFragment newInstance(CostEstimate estimate) {
        EstimateDialogFragment fragment = new EstimateDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(ESTIMATE, estimate);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        CostEstimate estimate = (CostEstimate) getArguments().getSerializable(ESTIMATE);
        // The host must be an AbstractWebserviceActivity, which supplies the dialog style and the
        // money format.
        AbstractWebserviceActivity activity = (AbstractWebserviceActivity) getActivity();
        return new AlertDialog.Builder(activity, activity.getDialogStyle())
                .setTitle(R.string.estimate_detail_dialog_title)
                .setMessage(activity.formatMoneyAmount(estimate.getTotal()))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
