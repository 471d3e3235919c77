package com.zendavio.basebookingapp.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.tools.Tools;

import org.joda.time.Period;
import org.joda.time.PeriodType;

import java.util.ArrayList;

/**
 * The choices of the extend dialog: minutes to add to the reservation end, shown as "+ 1 hour and
 * 30 minutes". A negative value stands for choosing an end date instead.
 */
public class ExtensionValueAdapter extends ArrayAdapter<Integer> {

    public ExtensionValueAdapter(AbstractWebserviceActivity context, ArrayList<Integer> minutes) {
        super(context, android.R.layout.simple_list_item_1, minutes);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = (TextView) super.getView(position, convertView, parent);
        // Items are whole minutes; any negative value means the end-date choice.
        int minutes = getItem(position);
        if (minutes < 0) {
            textView.setText(R.string.extend_reservation_to_end_date_dialog_title);
        } else {
            // The period is normalised, e.g. 90 gives "+ 1 hour and 30 minutes" and 1500 gives "+
            // 1 day and 1 hour".
            textView.setText("+ " + Tools.getPeriodFormatter(getContext())
                    .print(Period.minutes(minutes).normalizedStandard(PeriodType.dayTime())));
        }
        return textView;
    }
}
