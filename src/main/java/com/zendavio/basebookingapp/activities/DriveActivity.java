/*
 * Hosts a DriveFragment for the reservation given in the starting intent and forwards to it the
 * location, geofence, distance-check, question, permission and call-center callbacks this activity
 * receives. Most overrides first run the inherited behaviour and then pass the event on to the
 * fragment. The fragment is created in onCreate, so events arriving earlier are dropped where a
 * null check guards them. Back presses go to the fragment first.
 */
package com.zendavio.basebookingapp.activities;

import android.app.FragmentManager;
import android.location.Location;
import android.os.Bundle;

import com.zendavio.basebookingapp.adapter.QuestionDefinitionAdapter;
import com.zendavio.basebookingapp.enums.StyleType;
import com.zendavio.basebookingapp.fragments.DriveFragment;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.entities.ReservationOffer;

import java.util.ArrayList;

public class DriveActivity extends AbstractLocationListenerActivity {

    /**
     * Read from the intent in onCreate and used only to build the fragment and tag crash reports.
     */
    private Reservation reservation;

    /**
     * Key for the serializable Reservation the caller must supply.
     */
    public static String EXTRA_RESERVATION = "reservation";

    /**
     * Created in onCreate and null before that, which is what the null checks in the forwarding
     * methods guard against.
     */
    private DriveFragment driveFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.zendavio.basebookingapp.R.layout.activity_drive);
        reservation = (Reservation) getIntent().getSerializableExtra(EXTRA_RESERVATION);
        enrichCrashlytics("lastUsedReservationId", reservation.getId());

        driveFragment = DriveFragment.newInstance(reservation);

        FragmentManager fragmentManager = getFragmentManager();
        // replace swaps out any fragment the framework restored into drive_main after recreation,
        // so the container shows the instance held in driveFragment.
        fragmentManager.beginTransaction().replace(com.zendavio.basebookingapp.R.id.drive_main, driveFragment).commit();
    }

    @Override
    protected void onBaseInitialized() {

    }


    // -------------------------------- GeoFence & distance check stuff

    @Override
    protected void onUpdateLocation(Location location) {
        // Location updates that arrive before the fragment exists are skipped.
        if(driveFragment != null) {
            driveFragment.onUpdateLocation(location);
        }
    }

    @Override
    public void onGeoFencesReady() {
        super.onGeoFencesReady();
        if(driveFragment != null) {
            driveFragment.onGeoFencesReady();
        }
    }

    @Override
    public void onDistanceCheckFailed() {
        // Only the inherited handling runs here; the fragment is not told about the failed check.
        super.onDistanceCheckFailed();
    }

    @Override
    public void onQuestionsAnswered(ArrayList<QuestionDefinitionAdapter.QuestionAnswerTemp> result) {
        super.onQuestionsAnswered(result);
        driveFragment.onQuestionsAnswered(result);
    }

    @Override
    public void onDistanceCheckSuccessful() {
        super.onDistanceCheckSuccessful();
        driveFragment.onDistanceCheckSuccessful();
    }

    @Override
    public StyleType getStyleType() {
        return StyleType.noActionbar;
    }

    @Override
    public void onBackPressed() {
        // The fragment gets first chance; when it returns true the press counts as handled and the
        // activity stays open.
        if(!driveFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    // --------------------- AbstractLocationListenerActivity
    @Override
    public void onLocationPermissionGranted() {
        super.onLocationPermissionGranted();
        if(driveFragment != null) {
            driveFragment.onLocationPermissionGranted();
        }
    }

    @Override
    public void onLocationPermissionRefused() {
        super.onLocationPermissionRefused();
        if(driveFragment != null) {
            driveFragment.onLocationPermissionRefused();
        }
    }

    @Override
    public void onCallcenterCommentEntered(ReservationOffer offer, String callcenterComment) {
        super.onCallcenterCommentEntered(offer, callcenterComment);
        if(driveFragment != null) {
            driveFragment.onCallcenterCommentEntered(offer, callcenterComment);
        }
    }

    @Override
    public void onCallcenterDialogCancelled(ReservationOffer offer) {
        super.onCallcenterDialogCancelled(offer);
        if(driveFragment != null) {
            driveFragment.onCallcenterDialogCancelled(offer);
        }
    }

    @Override
    public void onLocationAvailable() {
        super.onLocationAvailable();
        if(driveFragment != null) {
            driveFragment.onLocationAvailable();
        }
    }

    @Override
    public void onLocationUnavailable() {
        super.onLocationUnavailable();
        if(driveFragment != null) {
            driveFragment.onLocationUnavailable();
        }
    }

}
