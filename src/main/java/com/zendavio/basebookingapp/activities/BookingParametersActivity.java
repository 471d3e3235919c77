/*
 * Lets the user edit a booking's start and end date-time, an optional planned distance in km and
 * the customer, then returns them to the caller. Start and end arrive as Date extras, are cut to
 * whole minutes and change only through date and time picker dialogs. Each picker listener updates
 * one end and then shifts the other so that the provider's minimum duration is kept. onShowClicked
 * writes the values into the launching intent as the result and caches the distance for the next
 * visit. The date fields are first filled in onBaseInitialized, not in onCreate.
 */
package com.zendavio.basebookingapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.enums.CustomerSelectionMode;
import com.zendavio.basebookingapp.enums.StyleType;
import com.zendavio.basebookingapp.fragments.MapFragment;
import com.zendavio.basebookingapp.tools.CacheAdapter;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.cocosoftrestapi.entities.Customer;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import java.util.Date;

import org.joda.time.DateTime;

public class BookingParametersActivity extends AbstractWebserviceActivity {

	/**
	 * Keys used both for the caller's input and for the result, since the result reuses the launch
	 * intent.
	 */
	public static String EXTRA_DATE_START = "dateTimeStart";
	public static String EXTRA_DATE_END = "dateTimeEnd";
	public static String EXTRA_SHOW_CUSTOMER_SELECTION = "showCustomerSelection";

	public static String EXTRA_KM = "km";

	private DateTime dateTimeStart;
	private DateTime dateTimeEnd;

	private EditText editTextStartDate;
	private EditText editTextStartTime;
	private EditText editTextEndTime;
	private EditText editTextKM;

	private Customer selectedCustomer;
	private EditText editTextEndDate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_booking_parameter);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// Seconds and milliseconds are dropped so times compare on whole minutes, e.g.
		// 10:15:42.300 becomes 10:15:00.000; a missing extra gives the current time, because Joda
		// treats a null instant as now.
		dateTimeStart = new DateTime((Date) getIntent().getSerializableExtra(
				EXTRA_DATE_START));
		dateTimeStart = dateTimeStart.withMillisOfSecond(0)
				.withSecondOfMinute(0).toDateTime();

		dateTimeEnd = new DateTime((Date) getIntent().getSerializableExtra(
				EXTRA_DATE_END));
		dateTimeEnd = dateTimeEnd.withMillisOfSecond(0).withSecondOfMinute(0)
				.toDateTime();

		editTextEndDate = (EditText) findViewById(R.id.booking_parameters_editTextEndDate);
		editTextEndDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onEndDateClicked(v);
			}
		});
		editTextEndTime = (EditText) findViewById(R.id.booking_parameters_editTextEndTime);
		editTextEndTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onEndTimeClicked(v);
			}
		});

		editTextStartDate = (EditText) findViewById(R.id.booking_parameters_editTextStartDate);
		editTextStartDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onStartDateClicked(v);
			}
		});
		editTextStartTime = (EditText) findViewById(R.id.booking_parameters_editTextStartTime);
		editTextStartTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onStartTimeClicked(v);
			}
		});

		// The km field is looked up only when prices are used; otherwise its row is hidden and
		// editTextKM stays null, and the parse in onShowClicked then lands in its catch.
		if (getRuntimeConfiguration().getGeneralConfiguration().getUsePrices()) {
			editTextKM = (EditText) findViewById(R.id.booking_parameters_editText_planned_distance);
			int lastUsedKM = CacheAdapter.getLastUsedKM(this);
			// A cached 0 means no value: the field stays empty with a 0 hint instead of showing 0.
			if (lastUsedKM == 0) {
				editTextKM.setHint("0");
				editTextKM.setText("");
			} else {
				editTextKM.setText(lastUsedKM + "");
			}
		} else {
			(findViewById(R.id.booking_parameters_km)).setVisibility(View.GONE);
		}

		// Customer selection shows unless the caller passes false; when hidden, the currently
		// selected customer is kept unchanged.
		if (getIntent().getBooleanExtra(EXTRA_SHOW_CUSTOMER_SELECTION, true)) {
			initCustomer();
		} else {
			(findViewById(R.id.booking_parameters_customer))
					.setVisibility(View.GONE);
			selectedCustomer = getSelectedCustomer();
		}
	}

	private void initCustomer() {
		selectedCustomer = getSelectedCustomer();
		final TextView tv_customer = (TextView) findViewById(R.id.booking_parameters_textView_customer_value);

		CustomerSelectionMode selectionMode = getCustomerSelectionMode();
		// Spinner and gone modes hide the row and take the profile's first customer; activity mode
		// shows the current name and makes the row open the customer selection screen.
		switch (selectionMode) {
		case spinner:
		case gone:
			(findViewById(R.id.booking_parameters_customer))
					.setVisibility(View.GONE);
			// Requires the profile to hold at least one customer; get(0) on an empty list throws.
			selectedCustomer = getProfile().getCustomers().get(0);
			break;
		case activity:
			tv_customer.setText(getSelectedCustomer().getName());
			tv_customer.setVisibility(View.VISIBLE);
			(findViewById(R.id.booking_parameters_customer))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showCustomerSelectionActivity(true);
						}
					});
			break;

		default:
			break;
		}
	}

	/**
	 * Only the local choice and label change here; the choice is applied app-wide in
	 * onShowClicked, and only in activity mode.
	 */
	public void onCustomerSelected(Customer c) {
		setLastUIAction("onCustomerSelected");
		selectedCustomer = c;
		TextView tv_customer = (TextView) findViewById(R.id.booking_parameters_textView_customer_value);
		tv_customer.setText(c.getName());
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		useSlideDownTransition();
	}

	@Override
	protected void onBaseInitialized() {
		showDateTimeStart();
		showDateTimeEnd();
	}

	public void onEndTimeClicked(View v) {
		setLastUIAction("onEndTimeClicked");
		TimePickerDialog tpd = TimePickerDialog.newInstance(
				new TimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(RadialPickerLayout radialPickerLayout,
							int hourOfDay, int minuteOfHour, int second) {
						dateTimeEnd = dateTimeEnd.withTime(hourOfDay,
								minuteOfHour, 0, 0);
						// The start is corrected first because correctStartDateIfNeeded redraws
						// only the start; the end is redrawn afterwards.
						correctStartDateIfNeeded();
						showDateTimeEnd();
					}
				}, dateTimeEnd.getHourOfDay(), dateTimeEnd.getMinuteOfHour(),
				DateFormat.is24HourFormat(this));

		// The picker offers only the timepoints built from the provider's minutes per unit.
		int minutesPerUnit = getProviderConfiguration().getReservationParameter().getMinutesPerUnit();
		Timepoint[] timepoints = Tools.createTimepointArray(minutesPerUnit);
		tpd.setSelectableTimes(timepoints);
		tpd.setThemeDark(isDarkTheme());
		tpd.show(getFragmentManager(), "Timepickerdialog");
	}

	private void correctEndDateIfNeeded() {
		Integer durationMinimum = getProviderConfiguration()
				.getReservationParameter().getDurationMinimum();
		// Pushes the end forward when the start is not strictly before end minus the minimum. With
		// a minimum of 30 and a start of 10:00, an end of 10:20 or exactly 10:30 becomes 10:30,
		// while 10:31 is kept.
		if (!dateTimeStart.isBefore(dateTimeEnd.minusMinutes(durationMinimum))) {
			dateTimeEnd = dateTimeStart.plusMinutes(durationMinimum);
		}
		showDateTimeEnd();
	}

	private void correctStartDateIfNeeded() {
		Integer durationMinimum = getProviderConfiguration()
				.getReservationParameter().getDurationMinimum();
		// Mirror rule for end edits: the start moves back to end minus the minimum unless the end
		// is strictly after start plus it, e.g. minimum 30, end 11:00, start 10:45 gives start
		// 10:30.
		if (!dateTimeEnd.isAfter(dateTimeStart.plusMinutes(durationMinimum))) {
			dateTimeStart = dateTimeEnd.minusMinutes(durationMinimum);
		}
		showDateTimeStart();
	}

	public void onEndDateClicked(View v) {
		setLastUIAction("onEndDateClicked");
		DatePickerDialog dpd = DatePickerDialog.newInstance(
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePickerDialog datePickerDialog,
							int year, int monthOfYear, int dayOfMonth) {
						// The picker's month is zero-based and Joda's is one-based, hence +1 here
						// and -1 when seeding the dialog; the time of day is kept.
						dateTimeEnd = dateTimeEnd.withDate(year,
								monthOfYear + 1, dayOfMonth);
						correctStartDateIfNeeded();
						showDateTimeEnd();
					}
				}, dateTimeEnd.getYear(), dateTimeEnd.getMonthOfYear() - 1,
				dateTimeEnd.getDayOfMonth());
		dpd.setThemeDark(isDarkTheme());
		dpd.show(getFragmentManager(), "Datepickerdialog");
	}

	private void showDateTimeEnd() {
		editTextEndDate.setText(formatDateOnly(dateTimeEnd));
		// The time follows the device's 12- or 24-hour format, matching the picker's mode.
		editTextEndTime.setText(DateFormat.getTimeFormat(this).format(
				dateTimeEnd.toDate()));
	}

	private void showDateTimeStart() {
		editTextStartDate.setText(formatDateOnly(dateTimeStart));
		editTextStartTime.setText(DateFormat.getTimeFormat(this).format(
				dateTimeStart.toDate()));
	}

	public void onStartTimeClicked(View v) {
		setLastUIAction("onStartTimeClicked");
		TimePickerDialog tpd = TimePickerDialog.newInstance(
				new TimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(RadialPickerLayout radialPickerLayout,
							int hourOfDay, int minuteOfHour, int second) {
						dateTimeStart = dateTimeStart.withTime(hourOfDay,
								minuteOfHour, 0, 0);
						correctEndDateIfNeeded();
						showDateTimeStart();
					}

				}, dateTimeStart.getHourOfDay(),
				dateTimeStart.getMinuteOfHour(),
				DateFormat.is24HourFormat(this));

		int minutesPerUnit = getProviderConfiguration().getReservationParameter().getMinutesPerUnit();
		Timepoint[] timepoints = Tools.createTimepointArray(minutesPerUnit);
		tpd.setSelectableTimes(timepoints);
		tpd.setThemeDark(isDarkTheme());
		tpd.show(getFragmentManager(), "Timepickerdialog");
	}

	public void onStartDateClicked(View v) {
		setLastUIAction("onStartDateClicked");
		DatePickerDialog dpd = DatePickerDialog.newInstance(
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePickerDialog datePickerDialog,
							int year, int monthOfYear, int dayOfMonth) {
						dateTimeStart = dateTimeStart.withDate(year,
								monthOfYear + 1, dayOfMonth);
						correctEndDateIfNeeded();
						showDateTimeStart();
					}
				}, dateTimeStart.getYear(), dateTimeStart.getMonthOfYear() - 1,
				dateTimeStart.getDayOfMonth());
		dpd.setThemeDark(isDarkTheme());
		dpd.show(getFragmentManager(), "Datepickerdialog");
	}

	public void onShowClicked(View v) {
		setLastUIAction("onShowClicked");
		if (getCustomerSelectionMode() == CustomerSelectionMode.activity) {
			setSelectedCustomer(selectedCustomer);
		}
		// The launch intent is reused as the result, so the caller's other extras travel back
		// unchanged alongside the updated dates.
		Intent i = getIntent();
		i.putExtra(EXTRA_DATE_START, dateTimeStart.toDate());
		i.putExtra(EXTRA_DATE_END, dateTimeEnd.toDate());

		// An empty, non-numeric or absent km field skips both the extra and the cache, so the
		// caller gets no km value and the previous cached value stays.
		try {
			int km = Integer.parseInt(editTextKM.getText().toString());
			i.putExtra(EXTRA_KM, km);
			CacheAdapter.setLastUsedKM(this, km);
		} catch (Exception e) {
		}

		setResult(RESULT_OK, i);
		finish();
		useSlideDownTransition();
	}

	@Override
	protected boolean useHomeAsBack() {
		return true;
	}

	@Override
	public StyleType getStyleType() {
		return StyleType.normal;
	}

	public void onNowClicked(View v) {
		// Now is rounded by the provider's minutes per unit before the end is corrected against
		// it.
		dateTimeStart = MapFragment.roundToQUnit(DateTime.now(),
				getProviderConfiguration().getReservationParameter().getMinutesPerUnit());
		correctEndDateIfNeeded();
		showDateTimeStart();
	}
}
