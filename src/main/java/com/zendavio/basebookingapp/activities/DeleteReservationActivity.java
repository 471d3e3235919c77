/*
 * Shows one reservation passed in the starting intent and lets the user delete it through the web
 * service. onCreate fills the screen from the Reservation extra, and the button handler
 * onDeleteReservationClicked sends a DeleteReservation request. If the server answers with one
 * particular error code, a dialog asks for a call-center comment and a second request carrying
 * that comment is sent. Either successful path ends in onRevokeSuccessful, which calls
 * removeReservation, returns RESULT_CODE_DELETED to the caller and closes the screen.
 */
package com.zendavio.basebookingapp.activities;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.enums.StyleType;
import com.zendavio.basebookingapp.tools.ImageLoaderTools;
import com.zendavio.cocosoftrestapi.entities.RequestError;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.requests.DeleteReservation;

import java.text.DateFormat;
import java.text.MessageFormat;

public class DeleteReservationActivity extends AbstractWebserviceActivity {

    /**
     * Set once in onCreate from the intent extra; every later method reads its id, so the activity
     * cannot work without that extra.
     */
    private Reservation reservation;

    /**
     * Intent extra key under which the caller must put a serializable Reservation.
     */
    public static String EXTRA_RESERVATION = "reservation";
    /**
     * Result code set only after a successful delete, so the calling activity can tell a deletion
     * apart from a back press.
     */
    public static int RESULT_CODE_DELETED = 42;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_reservation);
        reservation = (Reservation) getIntent().getSerializableExtra(EXTRA_RESERVATION);
        // Tags crash reports with the reservation id so failures on this screen can be tied to it.
        enrichCrashlytics("lastUsedReservationId", reservation.getId());

        // Configuration decides whether the id appears in the title; MessageFormat inserts it into
        // the placeholder of the format string.
        if(getRuntimeConfiguration().getReservationConfiguration().getShowReservationId()) {
            setTitle(MessageFormat.format(getString(R.string.delete_reservation_title_with_id), reservation.getId().toString()));
        } else {
            setTitle(getString(R.string.delete_reservation_title));
        }
        AppCompatButton deleteButton = (AppCompatButton) findViewById(R.id.delete_reservation_button_delete);
        // A single empty state set matches every view state, so the delete colour tints the button
        // whether it is pressed, focused or disabled.
        ColorStateList csl = new ColorStateList(
                new int[][]{
                        new int[]{}
                },
                new int[]{
                        getResources().getColor(R.color.delete_button)
                }
        );
        deleteButton.setSupportBackgroundTintList(csl);

        // Free-floating-only setups hide the start section and, further down, leave location and
        // city out of the extra info.
        if(isFreeFloatingOnly()) {
            findViewById(R.id.delete_reservation_layout_start).setVisibility(View.GONE);
        }

        ImageView iv = (ImageView) findViewById(R.id.delete_reservation_imageView);
        ImageLoaderTools.loadImageForReservation(this, reservation, iv, false);

        TextView tv_title = (TextView) findViewById(R.id.delete_reservation_textView_title);
        tv_title.setText(reservation.getItem().getName() + " ("+reservation.getItem().getLicencePlate()+")");

        TextView tv_addInfo = (TextView) findViewById(R.id.delete_reservation_textView_add_info);
        // Category is always shown; for example "Compact" becomes "Compact\nMain Station, Berlin"
        // when location and city are included.
        String addInfo = reservation.getCategory().getName();
        if(!isFreeFloatingOnly()) {
            addInfo += "\n" + reservation.getLocation().getName() + ", " + reservation.getCity().getName();
        }

        tv_addInfo.setText(addInfo);

        // TODO Language & Timezone
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this);

        TextView tv_start = (TextView) findViewById(R.id.delete_reservation_textView_start_value);
        // Date and time are formatted separately: the date by formatDateOnly, the time following
        // the device's 12/24-hour setting.
        tv_start.setText(formatDateOnly(reservation.getFrom()) + " " + timeFormat.format(reservation.getFrom()));
        TextView tv_end = (TextView) findViewById(R.id.delete_reservation_textView_end_value);
        tv_end.setText(formatDateOnly(reservation.getUntil()) + " " + timeFormat.format(reservation.getUntil()));
    }

    @Override
    protected void onBaseInitialized() {

    }

    @Override
    public StyleType getStyleType() {
        return StyleType.normal;
    }

    @Override
    public void onBackPressed() {
        // Plays the back transition after the default back handling closes the screen.
        super.onBackPressed();
        useBackTransition();
    }

    @Override
    protected boolean useHomeAsBack() {
        return true;
    }

    /**
     * Records the action for diagnostics before starting the delete request.
     */
    public void onDeleteReservationClicked(View view) {
        setLastUIAction("onDeleteReservationClicked");
        startRevokeReservationRequest();
    }

    /**
     * Shows the loading state, then queues a DeleteReservation for the reservation id; the
     * anonymous subclass sends success to onRevokeSuccessful and sends errors either to the
     * comment dialog or to onError.
     */
    private void startRevokeReservationRequest() {
        setLoading(true);
        DeleteReservation deleteReservation = new DeleteReservation(this, reservation.getId().intValue()) {
            @Override
            protected void deliverResponse(String response) {
                setLoading(false);
                onRevokeSuccessful();
            }

            @Override
            public void deliverRequestError(RequestError error) {
                // Only a parsed server error response with this exact success code leads to the
                // comment prompt; every other error, including one without a parsed response,
                // falls through to onError.
                if(error.getCocosoftErrorResponse() != null && error.getCocosoftErrorResponse().getSuccessCode() == -10205053) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(DeleteReservationActivity.this, getDialogStyle());
                    setLoading(false);
                    builder.setTitle(R.string.revoke_callcentercomment_dialog_title);
                    builder.setMessage(R.string.revoke_callcentercomment_dialog_message);
                    final AppCompatEditText input = new AppCompatEditText(DeleteReservationActivity.this);
                    input.setHint(R.string.revoke_callcentercomment_input_hint);
                    int padding = getResources().getDimensionPixelSize(R.dimen.abc_dialog_padding_material);
                    builder.setView(input, padding, 10, padding, 0);
                    // Null here and replaced in onShow: the default positive handler would always
                    // dismiss, while the replacement keeps the dialog open when the comment is
                    // empty.
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setLoading(false);
                        }
                    });

                    final AlertDialog alertDialog = builder.create();
                    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            // getButton returns the dialog's buttons only once it is shown, hence
                            // setting the listener inside the OnShowListener.
                            Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            b.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String value = input.getText().toString();
                                    if(!value.isEmpty()) {
                                        deleteWithCallcenterComment(value);
                                        alertDialog.dismiss();
                                    } else {
                                        showError(R.string.revoke_callcenter_error_message);
                                    }
                                }
                            });
                        }
                    });
                    alertDialog.show();
                    // Returning here keeps the generic onError below from also running.
                    return;
                }
                setLoading(false);
                onError(error);
            }
        };
        addRequestToQueue(deleteReservation);
    }

    /**
     * Second attempt that sends the entered comment; a failure here goes straight to onError with
     * no further prompt.
     */
    private void deleteWithCallcenterComment(String callcenterComment) {
        setLastUIAction("deleteWithCallcenterComment");
        setLoading(true);
        DeleteReservation deleteReservation = new DeleteReservation(this, reservation.getId().intValue(), callcenterComment) {
            @Override
            protected void deliverResponse(String response) {
                // No setLoading(false) here because onRevokeSuccessful clears the loading state
                // itself.
                onRevokeSuccessful();
            }

            @Override
            public void deliverRequestError(RequestError error) {
                setLoading(false);
                onError(error);
            }
        };
        addRequestToQueue(deleteReservation);
    }

    private void onRevokeSuccessful() {
        logEvent("Reservation", "Revoked", "reservationId: "+reservation.getId().toString());
        setLoading(false);
        removeReservation(reservation);
        setResult(RESULT_CODE_DELETED);
        finish();
        useBackTransition();
    }
}
