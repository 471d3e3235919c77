package com.zendavio.basebookingapp.activities;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.enums.StyleType;
import com.zendavio.basebookingapp.tools.ImageLoaderTools;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.cocosoftrestapi.entities.CostEstimateResult;
import com.zendavio.cocosoftrestapi.entities.PostReservationData;
import com.zendavio.cocosoftrestapi.entities.RequestError;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.entities.ReservationOffer;
import com.zendavio.cocosoftrestapi.entities.c2_25.EstimateResult;
import com.zendavio.cocosoftrestapi.requests.PutReservation;

import org.joda.time.DateTime;

import java.util.ArrayList;

/**
 * Changes the start and end of a reservation ("reservation" extra). The change goes the way of
 * every booking: a change request, its offer, then the reservation is put with that offer. On
 * success the changed reservation is returned as "reservation" with result code 456.
 */
public class EditReservationActivity extends AbstractMakeReservationActivity {

    public static final String EXTRA_RESERVATION = "reservation";
    public static final int RESULT_RESERVATION_CHANGED = 456;

    private Reservation reservation;
    private DateTime start;
    private DateTime end;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_reservation);
        setTitle(R.string.edit_reservation_title);
        reservation = (Reservation) getIntent().getSerializableExtra(EXTRA_RESERVATION);
        enrichCrashlytics("lastUsedReservationId", reservation.getId());
        start = new DateTime(reservation.getFrom());
        end = new DateTime(reservation.getUntil());

        ImageLoaderTools.loadImageForReservation(this, reservation,
                (ImageView) findViewById(R.id.edit_reservation_imageView), false);
        ((TextView) findViewById(R.id.edit_reservation_textView_title)).setText(
                com.zendavio.cocosoftrestapi.tools.Tools.showItemForReservation(reservation)
                        ? reservation.getItem().getName() : reservation.getCategory().getName());
        ((TextView) findViewById(R.id.edit_reservation_textView_add_info)).setText(
                reservation.getLocation().getName());

        setPickerListeners(R.id.edit_reservation_editTextStartDate, R.id.edit_reservation_editTextStartTime, true);
        setPickerListeners(R.id.edit_reservation_editTextEndDate, R.id.edit_reservation_editTextEndTime, false);
        showTimes();
    }

    private void setPickerListeners(int dateViewId, int timeViewId, final boolean isStart) {
        findViewById(dateViewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate(isStart);
            }
        });
        findViewById(timeViewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(isStart);
            }
        });
    }

    private void pickDate(final boolean isStart) {
        final DateTime shown = isStart ? start : end;
        DatePickerDialog dpd = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                // The picker counts months from 0, Joda from 1.
                setTime(isStart, shown.withDate(year, monthOfYear + 1, dayOfMonth));
            }
        }, shown.getYear(), shown.getMonthOfYear() - 1, shown.getDayOfMonth());
        dpd.setThemeDark(isDarkTheme());
        dpd.show(getFragmentManager(), "Datepickerdialog");
    }

    private void pickTime(final boolean isStart) {
        final DateTime shown = isStart ? start : end;
        TimePickerDialog tpd = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
                setTime(isStart, shown.withTime(hourOfDay, minute, 0, 0));
            }
        }, shown.getHourOfDay(), shown.getMinuteOfHour(), DateFormat.is24HourFormat(this));
        // Only times on the reservation's unit grid can be picked, as when extending a trip.
        int minutesPerUnit;
        if (reservation.getBehaviour() != null) {
            minutesPerUnit = reservation.getBehaviour().getReservationUnitInMinutes();
        } else {
            minutesPerUnit = getProviderConfiguration().getReservationParameter().getMinutesPerUnit();
        }
        tpd.setSelectableTimes(Tools.createTimepointArray(minutesPerUnit));
        tpd.setThemeDark(isDarkTheme());
        tpd.show(getFragmentManager(), "Timepickerdialog");
    }

    private void setTime(boolean isStart, DateTime time) {
        if (isStart) {
            start = time;
        } else {
            end = time;
        }
        showTimes();
    }

    private void showTimes() {
        java.text.DateFormat timeFormat = DateFormat.getTimeFormat(this);
        ((EditText) findViewById(R.id.edit_reservation_editTextStartDate)).setText(formatDateOnly(start));
        ((EditText) findViewById(R.id.edit_reservation_editTextStartTime)).setText(timeFormat.format(start.toDate()));
        ((EditText) findViewById(R.id.edit_reservation_editTextEndDate)).setText(formatDateOnly(end));
        ((EditText) findViewById(R.id.edit_reservation_editTextEndTime)).setText(timeFormat.format(end.toDate()));
    }

    public void onSaveClicked(View view) {
        setLastUIAction("onSaveReservationChangesClicked");
        if (!end.isAfter(start)) {
            showError(R.string.error_message_end_time_before_start);
            return;
        }
        showProgressDialog(R.string.general_please_wait);
        // The server answers the change request with offers; onMakeReservationSuccessful sorts out
        // rejected ones and passes the others to openOffers.
        startReservationRequestRequest(reservation.createChangeRequest(start.toDate(), end.toDate(), null));
    }

    @Override
    public void openOffers(ArrayList<ReservationOffer> offerList) {
        ReservationOffer offer = offerList.get(0);
        String warnings = getWarningsForReservationOffer(offer);
        if (warnings != null && !warnings.isEmpty()) {
            showCallcenterCommentDialog(offer, warnings);
        } else {
            putReservation(offer, null);
        }
    }

    @Override
    public void onOffersEmpty() {
        hideProgressDialog();
        showError(R.string.edit_reservation_changes_not_possible);
    }

    @Override
    public void onCallcenterCommentEntered(ReservationOffer offer, String value) {
        putReservation(offer, value);
    }

    @Override
    public void onCallcenterDialogCancelled(ReservationOffer offer) {
        hideProgressDialog();
    }

    private void putReservation(ReservationOffer offer, String callcenterComment) {
        PostReservationData data = reservation.getPostReservationData(offer.getId());
        if (callcenterComment != null) {
            data.setCallcenterComment(callcenterComment);
        }
        addRequestToQueue(new PutReservation(this, data) {
            @Override
            protected void deliverResponse(Reservation response) {
                hideProgressDialog();
                saveReservation(response);
                setResult(RESULT_RESERVATION_CHANGED, new Intent().putExtra(EXTRA_RESERVATION, response));
                finish();
                useBackTransition();
            }

            @Override
            public void deliverRequestError(RequestError error) {
                onError(error);
            }
        });
    }

    @Override
    protected void reload() {
        // nothing is shown that could go stale
    }

    @Override
    protected CostEstimateResult getCostEstimateResult() {
        return null;
    }

    @Override
    protected EstimateResult getEstimateResult() {
        return null;
    }

    @Override
    protected void onUpdateLocation(Location location) {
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
