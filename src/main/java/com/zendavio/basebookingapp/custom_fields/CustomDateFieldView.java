/*
 * Edits one date-and-time custom field. The constructor takes the stored value, or else the
 * field's default. A tap on the text box runs pickDate and then pickTime, and the time callback
 * writes the shared date field and refreshes the box. checkValue, getValue and both views all read
 * that one date, and formatDate renders it the same way for each. getValueView must run before the
 * pickers or getEditableViews are used, because it creates editText.
 */
package com.zendavio.basebookingapp.custom_fields;

import android.support.v7.widget.AppCompatEditText;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.cocosoftrestapi.entities.CustomField;
import com.zendavio.cocosoftrestapi.entities.CustomFieldValue;

import org.joda.time.DateTime;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Date and time field. A tap opens the date picker and then the time picker; bounds are checked
 * in checkValue.
 */
public class CustomDateFieldView extends CustomFieldView {

    /**
     * The chosen moment, or null when nothing is set; the pickers change no other state.
     */
    private Date date;
    private EditText editText;

    public CustomDateFieldView(CustomField customField, CustomFieldValue value, AbstractWebserviceActivity context) {
        super(customField, value, context);
        // A stored value wins over the field's default; with neither, date stays null and
        // checkValue then depends on isAllowNullValues.
        if (value != null && value.getValueDateTime() != null) {
            date = value.getValueDateTime();
        } else {
            date = customField.getDefaultContentsDateTime();
        }
    }

    @Override
    public String checkValue() {
        CustomField field = getCustomField();
        boolean valid;
        if (date == null) {
            valid = field.isAllowNullValues();
        } else {
            // Both bounds are inclusive and each is skipped when null: with a minimum of 10:00, a
            // date of exactly 10:00 is not before it, so it passes.
            valid = (field.getMinDateTime() == null || !date.before(field.getMinDateTime()))
                    && (field.getMaxDateTime() == null || !date.after(field.getMaxDateTime()));
        }
        // Null means valid; otherwise the field's own error message is returned for display.
        return valid ? null : field.getErrorMessage();
    }

    @Override
    public View getValueView(boolean isLastEditText) {
        editText = new AppCompatEditText(getContext());
        // Not focusable, so a tap opens the pickers instead of the keyboard.
        editText.setFocusable(false);
        editText.setHint(getCustomField().getLabel());
        editText.setText(formatDate());
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate();
            }
        });
        return editText;
    }

    private void pickDate() {
        // With no date yet the dialog opens on the current moment. withDate below keeps the time
        // of day from shown, so the time picker then starts at the earlier time.
        final DateTime shown = date != null ? new DateTime(date) : DateTime.now();
        DatePickerDialog dpd = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                // The picker counts months from 0, Joda from 1.
                pickTime(shown.withDate(year, monthOfYear + 1, dayOfMonth));
            }
        }, shown.getYear(), shown.getMonthOfYear() - 1, shown.getDayOfMonth());
        dpd.setThemeDark(getContext().isDarkTheme());
        dpd.show(getContext().getFragmentManager(), "Datepickerdialog");
    }

    private void pickTime(final DateTime day) {
        TimePickerDialog tpd = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
                // The picker's seconds are ignored and seconds and milliseconds are set to zero,
                // so a picked value always falls on a whole minute.
                date = day.withTime(hourOfDay, minute, 0, 0).toDate();
                editText.setText(formatDate());
            }
        }, day.getHourOfDay(), day.getMinuteOfHour(), DateFormat.is24HourFormat(getContext()));
        tpd.setThemeDark(getContext().isDarkTheme());
        tpd.show(getContext().getFragmentManager(), "Timepickerdialog");
    }

    /**
     * Returns an empty string when there is no date, so the hint stays visible. Otherwise the date
     * part comes from the activity and the time part follows the device's 12- or 24-hour setting.
     */
    private String formatDate() {
        if (date == null) {
            return "";
        }
        return getContext().formatDateOnly(date) + " " + DateFormat.getTimeFormat(getContext()).format(date);
    }

    @Override
    public View getUneditableValueView() {
        TextView textView = (TextView) LayoutInflater.from(getContext()).inflate(
                R.layout.custom_field_textview_view, null);
        textView.setText(formatDate());
        return textView;
    }

    @Override
    public CustomFieldValue getValue() {
        CustomFieldValue value = new CustomFieldValue();
        value.setValueDateTime(date);
        return value;
    }

    @Override
    public List<View> getEditableViews() {
        ArrayList<View> result = new ArrayList<>();
        // Holds null if getValueView has not run yet.
        result.add(editText);
        return result;
    }
}
