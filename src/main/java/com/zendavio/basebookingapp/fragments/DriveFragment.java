/*
 * Shows one active reservation during a trip on the map and runs the actions taken while driving.
 * The reservation comes in through the fragment arguments, and once the base class reports the map
 * ready, initUI draws the reservation's location, its geofence and a countdown that a Timer
 * refreshes every second between onResume and onPause. Ending a trip goes from a confirmation
 * dialog, with a distance check for Keymanager devices, to the question definitions and then to
 * StartEndReservationActivity for a result. Extending goes through a chain of queued requests:
 * post a change request, fetch its offers, check the single offer, then put the reservation and
 * reload. Reloading replaces the reservation field and redraws, and the host activity must be a
 * DriveActivity because getParent casts to it.
 */
package com.zendavio.basebookingapp.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Polygon;
import com.zendavio.androidtools.enums.DirectionsMode;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.DeleteReservationActivity;
import com.zendavio.basebookingapp.activities.DriveActivity;
import com.zendavio.basebookingapp.activities.ReservationDetailActivity;
import com.zendavio.basebookingapp.activities.StartEndReservationActivity;
import com.zendavio.basebookingapp.adapter.ExtensionValueAdapter;
import com.zendavio.basebookingapp.adapter.QuestionDefinitionAdapter;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.cocosoftrestapi.entities.DeviceCapabilities;
import com.zendavio.cocosoftrestapi.entities.ListResponse;
import com.zendavio.cocosoftrestapi.entities.Location;
import com.zendavio.cocosoftrestapi.entities.MapElement;
import com.zendavio.cocosoftrestapi.entities.PostReservationData;
import com.zendavio.cocosoftrestapi.entities.RequestError;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.entities.ReservationOffer;
import com.zendavio.cocosoftrestapi.entities.ReservationRequest;
import com.zendavio.cocosoftrestapi.enums.CheckResult;
import com.zendavio.cocosoftrestapi.enums.CheckResultType;
import com.zendavio.cocosoftrestapi.enums.DeviceType;
import com.zendavio.cocosoftrestapi.enums.MapElementType;
import com.zendavio.cocosoftrestapi.enums.ReservationStateType;
import com.zendavio.cocosoftrestapi.enums.UsageStateType;
import com.zendavio.cocosoftrestapi.requests.GetReservation;
import com.zendavio.cocosoftrestapi.requests.GetReservationOffers;
import com.zendavio.cocosoftrestapi.requests.PostReservationRequest;
import com.zendavio.cocosoftrestapi.requests.PutReservation;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;

public class DriveFragment extends AbstractMapFragment {

    /**
     * Request code that onQuestionsAnswered passes to startActivityForResult and that
     * onActivityResult matches.
     */
    public static final int REQUEST_VCS = 2313;
    /**
     * Key for both the fragment argument and the intent extras; other intents in this class use
     * the literal "reservation", which has the same value as this field.
     */
    public static String EXTRA_RESERVATION = "reservation";

    /**
     * Every action reads this field, and onReload swaps in the server's latest copy, so later
     * extensions and end-trip requests use the newest data.
     */
    private Reservation reservation;
    /**
     * A new Timer is created on every resume and cancelled on pause, so only one countdown runs
     * while the fragment is visible.
     */
    private Timer textTimer;
    private TimerTask textTimerTask;

    /**
     * Default colours of the time text, captured on first use so the text can go back to them
     * after a delayed state ends.
     */
    private ColorStateList textColors;

    private TextView textViewTime;
    private View view;


    /**
     * onCreateView reads the reservation back from these arguments, so creating the fragment any
     * other way leaves getArguments null and fails there.
     */
    public static DriveFragment newInstance(Reservation reservation) {
        DriveFragment fragment = new DriveFragment();
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_RESERVATION, reservation);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_drive, container,
                false);

        reservation = (Reservation) getArguments().getSerializable(EXTRA_RESERVATION);

        // Records the reservation id under the key lastUsedReservationId through the base class
        // helper.
        enrichCrashlytics("lastUsedReservationId", reservation.getId());
        initialize(view);
        DeviceCapabilities deviceCapabilities = reservation.getDeviceCapabilities();

        final View endTripView = view.findViewById(R.id.drive_imageView_end_trip);
        final View extendImage = view.findViewById(R.id.drive_imageView_extend);
        final View extendView = view.findViewById(R.id.drive_layout_extend);
        final View resInfoView = view.findViewById(R.id.drive_imageView_reservation_info);

        endTripView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEndTripClicked(v);
            }
        });
        extendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onExtendClicked(v);
            }
        });
        resInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onReservationInfoClicked(v);
            }
        });

        // Keymanager devices get the key-manager icon and all other device types the end-trip
        // icon; without capabilities the layout's own icon stays.
        if (deviceCapabilities != null) {
            final ImageView iv = (ImageView) endTripView;
            if (deviceCapabilities.getDeviceType() == DeviceType.Keymanager) {
                iv.setImageResource(R.drawable.ic_action_open_keymanager);
            } else {
                iv.setImageResource(R.drawable.ic_action_end_trip);
            }
        }

        paintIconInView(endTripView);
        paintIconInView(extendImage);
        paintIconInView(resInfoView);

        // Only the extend image is hidden; the surrounding layout keeps its click listener, but
        // onExtendClicked does nothing in free-floating-only mode.
        if (isFreeFloatingOnly()) {
            extendImage.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    protected boolean shouldDisplayMapElementsAsStation() {
        return true;
    }

    private void initUI() {
        // Called when the map is ready and again after each reload; a reservation that is over or
        // whose item is closed sends the user to the detail screen instead.
        if (!Tools.isReservationOver(reservation) && !Tools.isItemClosed(reservation)) {
            Location location = reservation.getLocation();
            if (!isFreeFloatingOnly()) {
                // The map shows exactly one element: the reservation's location, tagged with the
                // reservation's category and item.
                ArrayList<MapElement> mapElements = new ArrayList<>();
                ArrayList<Integer> categories = new ArrayList<>();
                categories.add(reservation.getCategory().getId());
                MapElement mapElement = new MapElement(location.getId(), MapElementType.Location,
                        location.getName(), location.getPosition(), -1, categories, reservation.getItem());
                mapElements.add(mapElement);
                showMapElementsOnMap(mapElements);
            }

            TextView tv_times_desc = (TextView) view.findViewById(R.id.drive_textView_time_desc);
            // Free-floating-only reservations count towards their start (getFrom) and all others
            // towards their end (getUntil), matching the choice in updateTimeText.
            if (isFreeFloatingOnly()) {
                tv_times_desc.setText(R.string.map_times_start_desc);
            } else {
                tv_times_desc.setText(R.string.map_times_end_desc);
            }

            updateTimeText();

            // Nothing in this class makes these views visible again, so once hidden they stay
            // hidden for this view.
            if (!getParent().hasVCSRight()) {
                view.findViewById(R.id.drive_imageView_end_trip).setVisibility(View.GONE);
                view.findViewById(R.id.drive_seperator_end_trip).setVisibility(View.GONE);
            }

            // Loading is asynchronous; onGeoFencesReady draws the fence once the data is there.
            if (location.hasGeoFence()) {
                loadGeoFence(location.getId());
            }
        } else {
            // The detail screen replaces this activity, so back navigation does not return to the
            // drive view.
            Intent i = new Intent(getParent(), ReservationDetailActivity.class);
            i.putExtra(EXTRA_RESERVATION, reservation);
            startActivity(i);
            useNextTransition();
            getParent().finish();
        }
    }


    /**
     * Callback for loadGeoFence in initUI; it checks hasGeoFence again because the reservation may
     * have been replaced by a reload in between.
     */
    @Override
    public void onGeoFencesReady() {
        Location location = reservation.getLocation();
        if (location.hasGeoFence()) {
            showGeoFenceForLocation(location.getId());
        }
    }

    /**
     * Leaves the drive screen with the back transition instead of opening a menu.
     */
    @Override
    public void onMenuClicked(View view) {
        setLastUIAction("onMenuClicked");
        getParent().finish();
        useBackTransition();
    }

    @Override
    public void onPause() {
        // Cancelling stops the countdown while the fragment is not visible; any exception from
        // cancel is caught and ignored.
        super.onPause();
        try {
            if (textTimer != null) {
                textTimer.cancel();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // The first tick comes after 100 ms and then one every 1000 ms; the timer thread
            // cannot touch views, so each tick posts updateTimeText to the UI thread.
            textTimer = new Timer();
            textTimerTask = new TimerTask() {
                @Override
                public void run() {
                    getParent().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateTimeText();
                        }
                    });
                }
            };
            textTimer.schedule(textTimerTask, 100, 1000);
        } catch (IllegalStateException e) {
            // A scheduling failure only logs "resume error", so the countdown then stays still
            // until the next resume.
            log("resume error");
        }
    }

    /**
     * The view and its default colours are looked up once; later calls reuse them, which matters
     * because this runs every second.
     */
    private void updateTimeText() {
        if (textViewTime == null) {
            textViewTime = (TextView) view.findViewById(R.id.drive_textView_time);
            textColors = textViewTime.getTextColors();
        }
        // Only the CurrentlyInUseAndDelayed usage state gets the delayed colour; any other state
        // restores the captured default colours.
        if (reservation.getUsageState() == UsageStateType.CurrentlyInUseAndDelayed) {
            textViewTime.setTextColor(getResources().getColor(R.color.drive_delayed_text));
        } else {
            textViewTime.setTextColor(textColors);
        }
        if (isFreeFloatingOnly()) {
            textViewTime.setText(formatRelativeDateTimeSpan(reservation.getFrom()));
        } else {
            textViewTime.setText(formatRelativeDateTimeSpan(reservation.getUntil()));
        }
    }

    /**
     * Deferring initUI until here makes sure showMapElementsOnMap and the geofence calls have a
     * map to draw on.
     */
    @Override
    protected void onMapInitReady() {
        initUI();
    }

    /**
     * Starts driving directions to the tapped element, which is always the reservation's location.
     */
    @Override
    protected void onMapElementFabClicked(MapElement clusterItem) {
        setLastUIAction("onMapElementFabClicked");
        startDirectionsViaIntent(clusterItem.getPosition(), DirectionsMode.driving);
    }

    /**
     * Every element gets the directions icon, since the only action on the button is navigation.
     */
    @Override
    protected int getFABImageResForMapElement(MapElement mapElement) {
        return R.drawable.ic_action_directions;
    }

    /**
     * Nothing needs to change on marker selection or deselection in this view.
     */
    @Override
    protected void onMarkerSelected() {
    }

    @Override
    protected void onDeselectMarker() {
    }

    @Override
    public Reservation getReservation() {
        return reservation;
    }

    /**
     * Timed reloads take the same path as a click on reload, with no view passed.
     */
    @Override
    protected void onTimedReload() {
        onReloadClicked(null);
    }

    /**
     * Sets the loading state and queues a GetReservation; request errors go to onError.
     */
    @Override
    protected void onReload() {
        GetReservation getReservation = new GetReservation(getParent(), reservation.getId()) {
            @Override
            public void deliverRequestError(RequestError error) {
                DriveFragment.this.onError(error);
            }

            @Override
            protected void deliverResponse(Reservation response) {
                // The reload time is stored for every response, including 304.
                setLastReloadDateTime(DateTime.now());
                // With 304 the server reports no change, so the current reservation is redrawn as
                // is.
                if (getStatusCode() == 304) {
                    initUI();
                    setLoading(false);
                } else {
                    // A cancelled reservation is dropped from the base class list and the activity
                    // closes with the deleted result.
                    if (response.getState() == ReservationStateType.Cancelled) {
                        removeReservation(response);
                        onReservationDeleted();
                    } else {
                        // Old map elements and a visible geofence polygon are cleared first so
                        // that initUI draws the new state fresh instead of on top of the old one.
                        clearMapElements();
                        Polygon activeGeoFence = getActiveGeoFence();
                        if (activeGeoFence != null && activeGeoFence.isVisible()) {
                            activeGeoFence.remove();
                            setActiveGeoFence(null);
                        }

                        reservation = response;
                        // Removing before adding keeps a single entry for this reservation in the
                        // list, and sorting restores its order.
                        removeReservation(response);
                        addReservation(response);
                        sortReservations();
                        initUI();
                        setLoading(false);
                    }
                }
            }

        };

        setLoading(true);
        addRequestToQueue(getReservation);
    }

    private void onReservationDeleted() {
        // Hands the parent's own intent back with RESULT_CODE_DELETED so the caller can react to
        // the removed reservation.
        getParent().setResult(DeleteReservationActivity.RESULT_CODE_DELETED, getParent().getIntent());
        getParent().finish();
        useBackTransition();
    }

    public void onReservationInfoClicked(View view) {
        setLastUIAction("onReservationInfoClicked");
        // Unlike the redirect in initUI, this keeps the drive screen underneath; "in_drive" tells
        // the detail screen it was opened from here.
        Intent i = new Intent(getParent(), ReservationDetailActivity.class);
        i.putExtra(EXTRA_RESERVATION, reservation);
        i.putExtra("in_drive", true);
        startActivity(i);
        useSlideUpTransition();
    }

    @Override
    public boolean inDrive() {
        return true;
    }

    public void onEndTripClicked(View view) {
        setLastUIAction("onEndTripClicked");
        AlertDialog.Builder builder = new AlertDialog.Builder(getParent(),
                getParent().getDialogStyle());
        builder.setTitle(R.string.end_trip_dialog_title);
        // The dialog message joins the confirmation question and the reminder to leave and close
        // the doors, separated by a blank line.
        builder.setMessage(getString(R.string.end_trip_dialog_question_sure) + "\n\n" + getString(R.string.end_trip_go_out_close_doors));

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Only "yes" continues the end-trip flow; "no" just dismisses.
                onEndTripYesClicked();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Continues the end-trip flow at the question step that non-Keymanager devices reach directly
     * from onEndTripYesClicked.
     */
    public void onDistanceCheckSuccessful(){
        onDoorsClosedClicked();
    }

    private void onEndTripYesClicked() {
        setLastUIAction("onEndTripYesClicked");
        // Keymanager devices first need a distance check against the location's position. Other
        // devices, and reservations without device capabilities, go straight to the end questions.
        if (reservation.getDeviceCapabilities() != null
                && reservation.getDeviceCapabilities().getDeviceType() == DeviceType.Keymanager) {
            // A location without a position leaves the key box's position unknown to the check.
            getParent().doDistanceCheck(DeviceType.Keymanager, reservation.getLocation().getPosition() != null
                    ? reservation.getLocation().getPosition().toLatLng() : null);
        } else {
            onDoorsClosedClicked();
        }
    }

    private void onDoorsClosedClicked() {
        setLastUIAction("onDoorsClosedClicked");
        // Loads the end-command question definitions; onQuestionsAnswered then sends the answers
        // on.
        getParent().loadAndShowQuestionDefinitions(reservation, StartEndReservationActivity.Command.end);
    }

    /**
     * Narrows the base class parent; a host that is not a DriveActivity throws ClassCastException
     * here.
     */
    @Override
    public DriveActivity getParent() {
        return (DriveActivity) super.getParent();
    }

    public void onQuestionsAnswered(ArrayList<QuestionDefinitionAdapter.QuestionAnswerTemp> result) {
        setLastUIAction("onQuestionsAnswered");
        Intent i = new Intent(getParent(), StartEndReservationActivity.class);
        i.putExtra("reservation", reservation);
        i.putExtra("command", StartEndReservationActivity.Command.end);
        i.putExtra("answers", result);
        // The ended reservation comes back in onActivityResult under REQUEST_VCS.
        startActivityForResult(i, REQUEST_VCS);
        useNextTransition();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result VCS_SENT from that activity carries the ended reservation. The detail screen
        // replaces this activity; any other result goes to the superclass.
        if (requestCode == REQUEST_VCS && resultCode == StartEndReservationActivity.VCS_SENT) {
            Intent i = new Intent(getParent(), ReservationDetailActivity.class);
            Reservation res = (Reservation) data.getSerializableExtra("reservation");
            i.putExtra("reservation", res);
            startActivity(i);
            useNextTransition();
            getParent().finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * State of the extend-to-date dialog: showExtendToDateDialog resets newEndDate to the current
     * end, the pickers edit it, and OK sends it.
     */
    private DateTime newEndDate;
    private EditText extendToEndEditTextDate;
    private EditText extendToEndEditTextTime;

    public void onExtendClicked(View view) {
        setLastUIAction("onExtendClicked");
        // Does nothing for free-floating-only reservations.
        if (!isFreeFloatingOnly()) {

            // The unit in minutes comes from the reservation behaviour; -1 is passed when the
            // reservation has none.
            ArrayList<Integer> possibleExtensionValuesList = getRuntimeConfiguration().getReservationConfiguration().getPossibleExtensionValuesAsList(
                    reservation.getBehaviour() != null ? reservation.getBehaviour().getReservationUnitInMinutes() : -1);
            // With no preset values the date dialog opens at once; otherwise the presets are
            // offered as a list.
            if (possibleExtensionValuesList.size() == 0) {
                showExtendToDateDialog();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getParent(), getParent().getDialogStyle());
                builder.setTitle(R.string.extend_trip_title);

                // Adding at index size appends -1 as the last row, for example [15, 30, 60]
                // becomes [15, 30, 60, -1]; extendReservation(Integer) treats that negative value
                // as "pick a date".
                possibleExtensionValuesList.add(possibleExtensionValuesList.size(), -1);
                final ExtensionValueAdapter extensionValueAdapter = new ExtensionValueAdapter(getParent(), possibleExtensionValuesList);
                builder.setAdapter(extensionValueAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        extendReservation(extensionValueAdapter.getItem(i));
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    /**
     * A negative value opens the date dialog; otherwise the minutes are added to the current end,
     * for example an end of 14:00 plus 30 gives 14:30.
     */
    private void extendReservation(Integer minutesToAdd) {
        if (minutesToAdd < 0) {
            showExtendToDateDialog();
        } else {
            DateTime newEnd = new DateTime(reservation.getUntil()).plusMinutes(minutesToAdd);
            extendReservation(newEnd);
        }
    }

    /**
     * Only dates at or after the current end are taken; an earlier pick, say 13:30 against an end
     * of 14:00, is ignored and the field and texts keep their previous values.
     */
    private void updateNewEndTime(DateTime editedEndDate) {
        if (newEndDate != null && extendToEndEditTextDate != null && extendToEndEditTextTime != null
                && !editedEndDate.isBefore(new DateTime(reservation.getUntil()))) {
            newEndDate = editedEndDate;
            extendToEndEditTextDate.setText(formatDateOnly(newEndDate));
            extendToEndEditTextTime.setText(DateFormat.getTimeFormat(getParent()).format(newEndDate.toDate()));
        }
    }

    private void showExtendToDateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getParent(), getParent().getDialogStyle());
        // Clears the loading state before the dialog opens.
        setLoading(false);
        builder.setTitle(R.string.extend_reservation_to_end_date_dialog_title);

        // The dialog starts at the current end, and the updateNewEndTime call below only fills the
        // texts, since an equal date passes its check.
        newEndDate = new DateTime(reservation.getUntil());
        LayoutInflater layoutInflater = getParent().getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.dialog_extend_to_end_date, null);
        // Horizontal padding comes from the dialog padding dimension and vertical padding is a
        // fixed 10 px.
        int padding = getResources().getDimensionPixelSize(R.dimen.abc_dialog_padding_material);
        builder.setView(view, padding, 10, padding, 10);

        extendToEndEditTextDate = (EditText) view.findViewById(R.id.extend_to_end_date_editTextDate);
        extendToEndEditTextTime = (EditText) view.findViewById(R.id.extend_to_end_date_editTextTime);
        updateNewEndTime(newEndDate);

        extendToEndEditTextDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLastUIAction("onNewEndDateClicked");
                DatePickerDialog dpd = DatePickerDialog
                        .newInstance(new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth) {

                                // The picker uses zero-based months and Joda uses one-based
                                // months, hence +1 here and -1 when seeding the picker; March
                                // arrives as 2 and becomes 3.
                                DateTime editedEndDate = newEndDate.withDate(year, monthOfYear + 1, dayOfMonth);
                                updateNewEndTime(editedEndDate);
                            }
                        }, newEndDate.getYear(), newEndDate.getMonthOfYear() - 1, newEndDate.getDayOfMonth());


                dpd.setThemeDark(isDarkTheme());
                dpd.show(getFragmentManager(), "Datepickerdialog");
            }
        });

        extendToEndEditTextTime.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setLastUIAction("onNewEndTimeClicked");
                TimePickerDialog tpd = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(RadialPickerLayout view,
                                          int hourOfDay, int minutes, int seconds) {

                        // Seconds from the picker are dropped and set to zero along with
                        // milliseconds.
                        DateTime editedEndTime = newEndDate.withTime(hourOfDay, minutes, 0, 0);
                        updateNewEndTime(editedEndTime);
                    }
                }, newEndDate.getHourOfDay(), newEndDate.getMinuteOfHour(),
                        DateFormat.is24HourFormat(getParent()));

                // The step comes from the reservation behaviour, or from the provider's
                // reservation parameters when there is none.
                int minutesPerUnit;
                if (reservation.getBehaviour() != null) {
                    minutesPerUnit = reservation.getBehaviour().getReservationUnitInMinutes();
                } else {
                    minutesPerUnit = getProviderConfiguration().getReservationParameter().getMinutesPerUnit();
                }
                Timepoint[] timepoints = Tools.createTimepointArray(minutesPerUnit);

                // Only the times built by Tools.createTimepointArray for that unit can be picked.
                tpd.setSelectableTimes(timepoints);

                tpd.setThemeDark(isDarkTheme());
                tpd.show(getFragmentManager(), "Timepickerdialog");
            }
        });

        // The real handler is attached in onShow, because the button exists only once the dialog
        // is shown.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Pressing OK without any edit sends the current end unchanged.
                        extendReservation(newEndDate);
                        alertDialog.dismiss();
                    }
                });
            }
        });

        alertDialog.show();
    }

    /**
     * Shows a progress dialog and posts a change request that keeps the start and sets the new
     * end; the returned request id goes to callGetReservationOffers, and errors go to onError.
     */
    public void extendReservation(DateTime newEnd) {

        showProgressDialog(R.string.extend_trip_wait_message);
        ReservationRequest reservationRequest = reservation.createChangeRequest(reservation.getFrom(), newEnd.toDate(), null);
        PostReservationRequest postReservationRequest = new PostReservationRequest(getParent(), reservationRequest) {

            @Override
            public void deliverRequestId(int id) {
                callGetReservationOffers(id);
            }

            @Override
            public void deliverRequestError(RequestError error) {
                DriveFragment.this.onError(error);
            }
        };
        addRequestToQueue(postReservationRequest);

    }

    /**
     * Exactly one offer goes on to checkOffer; zero or several hide the progress dialog and show
     * an error, the latter as a fixed text.
     */
    protected void callGetReservationOffers(Integer requestId) {
        GetReservationOffers getReservationOffers = new GetReservationOffers(getParent(), requestId) {

            @Override
            protected void deliverResponse(ListResponse<ReservationOffer> response) {
                if (response.getListData().size() == 1) {
                    checkOffer(response.getListData().get(0));
                } else if (response.getListData().size() == 0) {
                    // no offer came back, show error message
                    hideProgressDialog();
                    showError(R.string.extend_error_message);
                } else {
                    hideProgressDialog();
                    showError("More than 1 offer came back");
                }

            }

            @Override
            public void deliverRequestError(RequestError error) {
                DriveFragment.this.onError(error);

            }
        };

        addRequestToQueue(getReservationOffers);

    }


    /**
     * If the summary check is NotOk, all NotOk checks are collected into a set to remove
     * duplicates, the summary itself is dropped, and each remaining check is shown as its error
     * string, one per line in set order.
     */
    private void checkOffer(ReservationOffer offer) {
        if (offer.getCheckResult().get(CheckResult.summary).equals(CheckResultType.NotOk)) {
            setLoading(false);
            hideProgressDialog();
            HashSet<CheckResult> allChecks = new HashSet<CheckResult>();
            ArrayList<CheckResult> checks = offer
                    .getCheckResultsForCheckResultType(CheckResultType.NotOk);
            allChecks.addAll(checks);
            allChecks.remove(CheckResult.summary);
            ArrayList<String> errors = new ArrayList<String>();
            for (CheckResult checkResult : allChecks) {
                errors.add(getString(Tools.getErrorStringRessourceIdForCheckResult(checkResult)));
            }
            setLoading(false);
            hideProgressDialog();
            showError(TextUtils.join("\n", errors));
        } else {
            // With warnings, the parent shows a callcenter comment dialog while the progress
            // dialog stays up; onCallcenterCommentEntered and onCallcenterDialogCancelled continue
            // from there. Without warnings, the offer is booked at once with no comment.
            String warningsForReservationOffer = getParent().getWarningsForReservationOffer(offer);
            if (warningsForReservationOffer != null && !warningsForReservationOffer.isEmpty()) {
                getParent().showCallcenterCommentDialog(offer, warningsForReservationOffer);
            } else {
                callPutReservations(offer.getId(), null);
            }
        }
    }

    /**
     * Books offer id with the reservation's post data; a null comment leaves the data's comment
     * untouched, and the response body is not used.
     */
    protected void callPutReservations(int id, String callcenterComment) {
        PostReservationData prd = reservation.getPostReservationData(id);
        if (callcenterComment != null) {
            prd.setCallcenterComment(callcenterComment);
        }
        PutReservation putReservation = new PutReservation(getParent(), prd) {

            @Override
            protected void deliverResponse(Reservation response) {
                onExtendSuccessful();
            }

            @Override
            public void deliverRequestError(RequestError error) {
                DriveFragment.this.onError(error);
            }

        };

        addRequestToQueue(putReservation);
    }

    /**
     * Reloading afterwards brings in the reservation with its new end for the countdown and the
     * next extension.
     */
    private void onExtendSuccessful() {
        showInfo(R.string.reservation_extended_message);
        hideProgressDialog();
        onReloadClicked(null);
    }

    @Override
    public int getMenuItemId() {
        // Returns -1 as the menu item id for this fragment.
        return -1;
    }

    public void onCallcenterCommentEntered(ReservationOffer offer, String value) {
        // Books the offer with the comment entered in the parent's dialog.
        callPutReservations(offer.getId(), value);
    }

    public void onCallcenterDialogCancelled(ReservationOffer offer) {
       // Cancelling only hides the progress dialog, so the offer is not booked.
       hideProgressDialog();
    }

    @Override
    protected DirectionsMode getDirectionsMode() {
        // Directions from this screen always use driving mode.
        return DirectionsMode.driving;
    }

}
