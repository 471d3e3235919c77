/*
 * Robolectric tests that take a reservation through its trip: starting it from the details screen,
 * answering the questions (some with photos), opening the vehicle with the key screen, watching
 * the drive screen, extending the trip and ending it. Each test books what it needs straight
 * through the local server's REST API with book, rest and call, and records the ids in booked so
 * that tearDown can revoke or close them. A screen started for a result gets its result back only
 * through receiveResult, so the steps hand each finished screen's result to its caller by hand.
 * waitFor and waitRunning poll while the app's server calls complete. The tests then read the
 * server back with GET to check what arrived.
 */
package com.zendavio.basebookingapp;

import static com.zendavio.basebookingapp.AppTestSupport.launch;
import static com.zendavio.basebookingapp.AppTestSupport.waitFor;
import static com.zendavio.basebookingapp.AppTestSupport.waitForStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.zendavio.basebookingapp.activities.DriveActivity;
import com.zendavio.basebookingapp.activities.MainActivity;
import com.zendavio.basebookingapp.activities.QuestionActivity;
import com.zendavio.basebookingapp.activities.ReservationDetailActivity;
import com.zendavio.basebookingapp.activities.StartEndReservationActivity;
import com.zendavio.basebookingapp.adapter.MyReservationsAdapter;
import com.zendavio.basebookingapp.fragments.DriveFragment;
import com.zendavio.basebookingapp.fragments.QuestionImageDialogFragment;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.cocosoftrestapi.entities.Reservation;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Start a trip, answer the questions with photos, drive, extend and end the trip. */
@RunWith(RobolectricTestRunner.class)
public class TripJobsTest {

    /** The stand-in server's state of the classes that ran before is gone. */
    @BeforeClass
    public static void freshServer() throws Exception {
        // Runs once before any test of this class, so all tests here share one server state and
        // depend on tearDown to undo their bookings.
        AppTestSupport.freshServer();
    }

    /**
     * Base URL for call; each REST path is appended to it unchanged.
     */
    private static final String API = "http://localhost:" + AppTestSupport.PORT + "/api/demo/";
    /**
     * Device position used where Start must go on without asking about distance;
     * startTripFromDetails depends on it being close enough to station 1.
     */
    private static final LatLng ALEXANDERPLATZ = new LatLng(52.5219, 13.4132);
    /**
     * The running trip the login lands on; the extension tests read its end back from the server
     * under this id.
     */
    private static final int SEED_TRIP = 5;
    /** Ben's trip in a vehicle without a device, so without device capabilities. */
    private static final int SEED_TRIP_WITHOUT_DEVICE = 6;

    /** Ben's reservations booked by a test: closed or revoked afterwards, so his login still lands on his seed trip. */
    private final List<Integer> booked = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Runs before every test, after the class-level reset.
        AppTestSupport.startServer();
    }

    /** Each test is a fresh app process: its screens leave the front, the library singletons of this one go. */
    @After
    public void tearDown() throws Exception {
        // The app is ended first, so no screen is still talking to the server while its
        // reservations are cleaned up.
        AppTestSupport.endApp();
        // Every id booked by this test goes through the same three requests, whatever state it
        // reached.
        for (int id : booked) {
            // revoked if it has not begun; otherwise opened (if need be) and closed, which ends it
            call("DELETE", "Reservations/" + id + "?callcenterComment=test", null).getResponseCode();
            // OnlyOpen comes before OnlyClose so that a begun but unopened reservation is opened
            // first, and the close then ends it.
            for (String action : new String[] {"OnlyOpen", "OnlyClose"}) {
                // Only the status is read, never checked: some of these calls are expected to
                // fail, such as opening one that is already open. Reading it is what makes
                // HttpURLConnection send the request.
                call("POST", "VirtualCardSwipes", "{\"reservationId\":" + id + ",\"action\":\"" + action + "\"}")
                        .getResponseCode();
            }
        }
        // Runs after the server cleanup, so the screens are paused only once no further requests
        // are pending.
        AppTestSupport.pauseScreens();
    }

    /** At the station, Start asks the questions, the key opens the vehicle, the drive screen follows. */
    @Test
    public void startTripFromDetails() throws Exception {
        // Station 1, from the next quarter hour, so Start is not refused as too early.
        int id = book(1, 0);
        // The position is placed before the details open, so details() finds it when it waits for
        // the first fix.
        AppTestSupport.placeDevice(ALEXANDERPLATZ);
        ReservationDetailActivity details = details(logInBen(), id);

        details.findViewById(R.id.reservation_detail_button_start).performClick();
        // Start opens the questions screen for a result; its intent is kept so the result can be
        // handed back to details.
        Intent questionsIntent = waitForStarted(details, QuestionActivity.class);
        QuestionActivity questions = launch(QuestionActivity.class, questionsIntent);
        ((EditText) row(questions, 0).findViewById(R.id.question_editText_answer)).setText("clean");
        // Once the result is back, details goes on to the key screen.
        sendAnswers(details, questionsIntent, questions);

        Intent driveIntent = turnKey(details);
        // The drive screen gets the booked reservation in its "reservation" extra.
        assertEquals(id, ((Reservation) driveIntent.getSerializableExtra("reservation")).getId().intValue());
        assertTrue(rest("GET", "Reservations/" + id, null).contains("\"usageState\":\"CurrentlyInUse\""));
        assertTrue(rest("GET", "Reservations/" + id + "/QuestionAnswers", null).contains("\"answer\":\"clean\""));
    }

    /** Starting too early is refused; too far away asks (No stays, Yes goes on). */
    @Test
    public void startTooEarlyOrTooFarAway() throws Exception {
        // Begins 60 minutes after the next quarter hour, too early to start.
        int early = book(1, 60);
        int id = book(1, 0);
        // Moved 0.02 degrees east of ALEXANDERPLATZ, which at latitude 52.52 is about 0.02 × 111.3
        // km × cos(52.52°) ≈ 1.35 km, far enough to be asked about the distance.
        AppTestSupport.placeDevice(new LatLng(52.5219, 13.4332));
        MainActivity main = logInBen();

        ReservationDetailActivity details = details(main, early);
        details.findViewById(R.id.reservation_detail_button_start).performClick();
        String message = details.getString(R.string.upcoming_reservation_start_message);
        // The message is a MessageFormat pattern, so only the text before its first placeholder is
        // compared, because the filled-in values depend on the reservation's time.
        assertTrue(shows(details.getWindow().getDecorView(), message.substring(0, message.indexOf('{'))));
        // The refusal is shown inside the screen, not as a dialog.
        assertNull(ShadowDialog.getLatestDialog());

        details = details(main, id);
        details.findViewById(R.id.reservation_detail_button_start).performClick();
        AlertDialog tooFar = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shows(tooFar.getWindow().getDecorView(),
                details.getString(R.string.distance_check_position_known_too_far_away_question_title_standalone)));
        tooFar.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the work the No button posted; nothing may be started afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(details).getNextStartedActivity());

        // The same Start asks again, and this time Yes goes on to the questions.
        details.findViewById(R.id.reservation_detail_button_start).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForStarted(details, QuestionActivity.class);
    }

    /** A key box denies without the location permission and asks, with Settings, when location is off. */
    @Test
    public void keymanagerDistanceCheckWithoutPermissionOrLocation() throws Exception {
        // Station 3, which has a key box; no location permission has been granted yet.
        int id = book(3, 0);
        Application app = RuntimeEnvironment.getApplication();
        ReservationDetailActivity details = details(logInBen(), id);
        // Formatted the same way the app formats it, so the expected text matches 100 in the app's
        // own mileage units.
        String maxDistance = Tools.formatMileage(details, 100);

        details.findViewById(R.id.reservation_detail_button_start).performClick();
        assertTrue(shows(details.getWindow().getDecorView(), MessageFormat.format(
                details.getString(R.string.distance_check_permission_missing_deny_message_keymanager), maxDistance)));
        // Without permission the refusal is shown inline and no dialog opens.
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the permission granted but location switched off, Start asks with a dialog instead
        // of refusing.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        details.findViewById(R.id.reservation_detail_button_start).performClick();
        AlertDialog locationOff = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shows(locationOff.getWindow().getDecorView(),
                details.getString(R.string.distance_check_location_service_off_question_title_keymanager)));
        AppTestSupport.drain(details);
        // The neutral button is the one that offers Settings.
        locationOff.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(details).getNextStartedActivity().getAction());
        // Exactly one activity was started: the settings screen.
        assertNull(shadowOf(details).getNextStartedActivity());
    }

    /**
     * Photos by the picker (the first while the screen is recreated), their thumbnails, one deleted; the answer
     * and the photo URL reach the server, also once the finished questions screen is destroyed.
     */
    @Test
    public void answerQuestionsWithPhotos() throws Exception {
        int id = book(1, 0);
        AppTestSupport.placeDevice(ALEXANDERPLATZ);
        // The permissions the photo picker checks before offering the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ReservationDetailActivity details = details(logInBen(), id);
        details.findViewById(R.id.reservation_detail_button_start).performClick();
        Intent questionsIntent = waitForStarted(details, QuestionActivity.class);
        // Built with a controller rather than launch so that the screen can be recreated mid-flow.
        ActivityController<QuestionActivity> screen = Robolectric.buildActivity(QuestionActivity.class, questionsIntent).setup();
        row(screen.get(), 0).findViewById(R.id.question_button_photo).performClick();
        // The chooser intent is kept because its result must be delivered to the recreated
        // instance.
        Intent chooser = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        // After recreation, the new instance has to accept the photo the old one asked for.
        screen.recreate(); // turned while the camera is open
        QuestionActivity questions = screen.get();
        photoTaken(questions, chooser);
        View row = row(questions, 0);

        // A second photo on the same row, so the row shows two thumbnails.
        takePhoto(questions, row);
        LinearLayout thumbnails = row.findViewById(R.id.question_layout_images);
        assertEquals(2, thumbnails.getChildCount());
        // Tapping the second thumbnail opens the image dialog fragment tagged "image".
        thumbnails.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        QuestionImageDialogFragment image = (QuestionImageDialogFragment) questions.getSupportFragmentManager()
                .findFragmentByTag("image");
        image.getView().findViewById(R.id.fragment_question_image_dialog_imageView_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, thumbnails.getChildCount());

        ((EditText) row.findViewById(R.id.question_editText_answer)).setText("scratch on the door");
        sendAnswers(details, questionsIntent, questions);
        // The questions screen is destroyed before the key is turned, so the answer and photo
        // upload must not depend on that screen staying alive.
        screen.pause().stop().destroy();
        turnKey(details);

        String answers = rest("GET", "Reservations/" + id + "/QuestionAnswers", null);
        assertTrue(answers, answers.contains("\"answer\":\"scratch on the door\""));
        // The pattern allows exactly one URL in the array, so it also proves the deleted photo
        // never reached the server.
        Matcher url = Pattern.compile("\"imageUrls\":\\[\"([^\"]+)\"\\]").matcher(answers);
        assertTrue(answers, url.find());
        HttpURLConnection photo = (HttpURLConnection) new URL(url.group(1)).openConnection();
        // The stored URL actually serves the photo.
        assertEquals(200, photo.getResponseCode());
    }

    /** Starting a free-floating vehicle without a device: the key's swipe is refused with the reason, Retry is offered. */
    @Test
    public void startVehicleWithoutDevice() throws Exception {
        // Booked by vehicle id rather than by station, for the vehicle that has no device.
        int id = book("\"itemId\":202", 0);
        ReservationDetailActivity details = details(logInBen(), id);
        details.findViewById(R.id.reservation_detail_button_start).performClick();
        StartEndReservationActivity key = launch(StartEndReservationActivity.class,
                waitForStarted(details, StartEndReservationActivity.class));
        key.findViewById(R.id.start_end_imageView_key).performClick();
        // Polled, because the swipe's refusal arrives only after the server answers.
        waitFor("refusal", () -> shows(key.getWindow().getDecorView(),
                key.getString(R.string.error_message_no_device_found_or_item_inactive)));
        // The buttons layout that offers Retry is shown with the refusal.
        assertEquals(View.VISIBLE, key.findViewById(R.id.start_end_layout_buttons).getVisibility());
    }

    /** The drive screen: the return station with its fence, a map that stays where panned, the countdown, reload. */
    @Test
    public void driveScreenShowsReturnStationFenceAndCountdown() throws Exception {
        AppTestSupport.placeDevice(ALEXANDERPLATZ);
        // The login lands on the drive screen of the running seed trip.
        DriveActivity drive = launch(DriveActivity.class, waitForStarted(logInBen(), DriveActivity.class));
        DriveFragment fragment = (DriveFragment) drive.getFragmentManager().findFragmentById(R.id.drive_main);
        GoogleMap map = fragment.getGoogleMap();
        // Both the station marker and its fence come asynchronously, so the test waits for exactly
        // one of each.
        waitFor("station and fence", () -> map.getMarkers().size() == 1 && map.getPolygons().size() == 1);
        LatLng station = map.getMarkers().get(0).getPosition();
        // Return station coordinates of the seed trip, checked to 1e-6 degrees.
        assertEquals(52.5251, station.latitude, 1e-6);
        assertEquals(13.3694, station.longitude, 1e-6);
        float[] radius = new float[1];
        LatLng edge = map.getPolygons().get(0).getPoints().get(0);
        // The fence's radius is taken as the distance from the station to the first polygon
        // vertex.
        Location.distanceBetween(station.latitude, station.longitude, edge.latitude, edge.longitude, radius);
        // Expected to be 200 m, give or take 5 m, because the polygon only approximates a circle.
        assertEquals(200, radius[0], 5);

        // panned to the return station, the map stays there when the next position comes
        waitFor("position", () -> drive.getCurrentLocation() != null);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(station, 15));
        // Advances the clock by one location update interval so the next position placed is picked
        // up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // one update interval
        AppTestSupport.placeDevice(new LatLng(52.5, 13.45));
        waitFor("next position", () -> drive.getCurrentLocation().getLatitude() == 52.5);
        // The camera target is still the station, so a new position does not pull the map back.
        assertEquals(station.latitude, map.getCameraPosition().target.latitude, 1e-6);

        TextView time = drive.findViewById(R.id.drive_textView_time);
        // Computed with the screen's own formatter, so the comparison does not depend on how the
        // text is worded.
        String countdown = drive.formatRelativeDateTimeSpan(fragment.getReservation().getUntil());
        waitFor("countdown", () -> time.getText().toString().equals(countdown));

        drive.findViewById(R.id.map_imageView_reload).performClick();
        waitFor("reload", () -> drive.findViewById(R.id.map_imageView_reload).getVisibility() == View.VISIBLE);
        // After reload the marker and fence are still one each, so reloading replaces them rather
        // than adding new ones.
        assertEquals(1, map.getMarkers().size());
        assertEquals(1, map.getPolygons().size());
        // The countdown text is unchanged by the reload.
        assertEquals(countdown, time.getText().toString());
    }

    /** A listed extension and a picked date; the server's new end shows. */
    @Test
    public void extendTripByListedValueAndPickedDate() throws Exception {
        DriveActivity drive = launch(DriveActivity.class, waitForStarted(logInBen(), DriveActivity.class));
        DriveFragment fragment = (DriveFragment) drive.getFragmentManager().findFragmentById(R.id.drive_main);
        DateTime until = new DateTime(fragment.getReservation().getUntil());

        drive.findViewById(R.id.drive_layout_extend).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        DateTime extended = until.plusMinutes(30);
        waitFor("listed extension", () -> fragment.getReservation().getUntil().getTime() == extended.getMillis());
        // The success message is shown in the screen once the new end is known.
        assertTrue(shows(drive.getWindow().getDecorView(), drive.getString(R.string.reservation_extended_message)));

        DateTime picked = extended.plusDays(1);
        // One day past the already extended end, picked through the date picker.
        extendToDate(drive, picked);
        waitFor("picked date", () -> fragment.getReservation().getUntil().getTime() == picked.getMillis());
        // The server reports the end as untilUtc in Instant.toString form, so the expected string
        // is built the same way.
        assertTrue(rest("GET", "Reservations/" + SEED_TRIP, null)
                .contains("\"untilUtc\":\"" + Instant.ofEpochMilli(picked.getMillis()) + "\""));
    }

    /** An end beyond the longest allowed reservation is refused with the server's reason. */
    @Test
    public void extensionBeyondMaximumDurationIsRefused() throws Exception {
        DriveActivity drive = launch(DriveActivity.class, waitForStarted(logInBen(), DriveActivity.class));
        DriveFragment fragment = (DriveFragment) drive.getFragmentManager().findFragmentById(R.id.drive_main);
        long until = fragment.getReservation().getUntil().getTime();

        // Four days past the current end, beyond the longest reservation the server allows.
        extendToDate(drive, new DateTime(until).plusDays(4));
        waitFor("refusal", () -> shows(drive.getWindow().getDecorView(), drive.getString(R.string.durationmaximum)));
        // The server still holds the original end, so the refusal changed nothing.
        assertTrue(rest("GET", "Reservations/" + SEED_TRIP, null)
                .contains("\"untilUtc\":\"" + Instant.ofEpochMilli(until) + "\""));
    }

    /** Ending: confirmed, the questions after the trip, the key closes the vehicle, then the details. */
    @Test
    public void endTripAnswersQuestionsLocksAndShowsDetails() throws Exception {
        int id = book(1, 0);
        // Opening the vehicle through the API puts the reservation in use, so tapping it in the
        // list leads to the drive screen.
        rest("POST", "VirtualCardSwipes", "{\"reservationId\":" + id + ",\"action\":\"OnlyOpen\"}");
        DriveActivity drive = launch(DriveActivity.class, tapReservation(logInBen(), id, DriveActivity.class));

        drive.findViewById(R.id.drive_imageView_end_trip).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent questionsIntent = waitForStarted(drive, QuestionActivity.class);
        QuestionActivity questions = launch(QuestionActivity.class, questionsIntent);
        RadioGroup digits = row(questions, 0).findViewById(R.id.question_radioGroup_digits);
        // The first digit button; the server is expected to store it as answer "8" for question 2.
        digits.getChildAt(0).performClick();
        sendAnswers(drive, questionsIntent, questions);

        Intent keyIntent = waitForStarted(drive, StartEndReservationActivity.class);
        StartEndReservationActivity key = launch(StartEndReservationActivity.class, keyIntent);
        key.findViewById(R.id.start_end_imageView_key).performClick();
        // waitRunning rather than waitFor, because closing only finishes while the looper clock
        // advances.
        waitRunning("vehicle closed", key::isFinishing);
        // The key screen's result goes back to the drive screen, which then opens the details.
        shadowOf(drive).receiveResult(keyIntent, shadowOf(key).getResultCode(), shadowOf(key).getResultIntent());
        waitForStarted(drive, ReservationDetailActivity.class);
        assertTrue(rest("GET", "Reservations/" + id, null).contains("\"usageState\":\"HasBeenUsedAndUsageIsEnded\""));
        assertTrue(rest("GET", "Reservations/" + id + "/QuestionAnswers", null)
                .contains("\"questionNo\":2,\"answer\":\"8\""));
    }

    /** Ending in a vehicle without a device: confirmed, the end goes on to the questions, here none, and the key. */
    @Test
    public void endTripInVehicleWithoutDevice() throws Exception {
        // The seed trip in the vehicle without a device is already running, so tapping it leads to
        // the drive screen.
        DriveActivity drive = launch(DriveActivity.class,
                tapReservation(logInBen(), SEED_TRIP_WITHOUT_DEVICE, DriveActivity.class));
        drive.findViewById(R.id.drive_imageView_end_trip).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With no questions for this vehicle, confirming the end goes straight to the key screen.
        Intent keyIntent = waitForStarted(drive, StartEndReservationActivity.class);
        // The key screen receives the reservation without any device capabilities.
        assertNull(((Reservation) keyIntent.getSerializableExtra("reservation")).getDeviceCapabilities());
    }

    // ---- steps

    /** Ben logs in: his login opens the drive screen of his running trip, over the list of his reservations. */
    private static MainActivity logInBen() throws Exception {
        // Logs in to the "demo" tenant with the test customer's credentials and launches the
        // screen the login opens.
        return launch(MainActivity.class, AppTestSupport.logIn(AppTestSupport.openLogin("demo"), "ben", "ben123"));
    }

    /** Taps the reservation in the list of reservations and returns the intent of the screen the app opens. */
    private static Intent tapReservation(MainActivity main, int id, Class<? extends Activity> next) throws Exception {
        // The list is filled asynchronously and is emptied before it is searched.
        AppTestSupport.drain(main);
        StickyListHeadersListView list = main.findViewById(R.id.my_reservations_listView);
        // Looks up the row position by reservation id; if no row matches, nothing is clicked and
        // waitForStarted fails the test.
        MyReservationsAdapter adapter = (MyReservationsAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).getId() == id) {
                // The click goes to the wrapped ListView, because the sticky-headers view only
                // wraps it.
                list.getWrappedList().performItemClick(null, i, i);
            }
        }
        return waitForStarted(main, next);
    }

    /**
     * Opens a reservation's details from the list; if the app has location permission, it also
     * waits for the first position so that Start has one for its distance check. Without
     * permission no position is awaited, since none would arrive.
     */
    private static ReservationDetailActivity details(MainActivity main, int id) throws Exception {
        ReservationDetailActivity details = launch(ReservationDetailActivity.class,
                tapReservation(main, id, ReservationDetailActivity.class));
        if (details.hasLocationPermission()) {
            waitFor("position", () -> details.getCurrentLocation() != null);
        }
        return details;
    }

    /** Sends the answers and hands the questions screen's result back to the screen that asked. */
    private static void sendAnswers(Activity caller, Intent questionsIntent, QuestionActivity questions) {
        // Sending must finish the questions screen; its result code and data are then delivered to
        // the caller as if returned by the system.
        questions.findViewById(R.id.questions_button_send).performClick();
        assertTrue(questions.isFinishing());
        shadowOf(caller).receiveResult(questionsIntent, shadowOf(questions).getResultCode(),
                shadowOf(questions).getResultIntent());
    }

    /** Taps the key to open the vehicle, waits until the server reports it open, and returns the drive screen. */
    private static Intent turnKey(ReservationDetailActivity details) throws Exception {
        // The key screen was started for a result by the details screen once the questions were
        // answered.
        Intent keyIntent = waitForStarted(details, StartEndReservationActivity.class);
        StartEndReservationActivity key = launch(StartEndReservationActivity.class, keyIntent);
        key.findViewById(R.id.start_end_imageView_key).performClick();
        // Polled with the clock running, because opening the vehicle goes through delayed steps.
        waitRunning("vehicle open", key::isFinishing);
        // VCS_SENT is the result that tells details the swipe reached the server.
        assertEquals(StartEndReservationActivity.VCS_SENT, shadowOf(key).getResultCode());
        shadowOf(details).receiveResult(keyIntent, shadowOf(key).getResultCode(), shadowOf(key).getResultIntent());
        // With that result, details opens the drive screen, whose intent is returned.
        return waitForStarted(details, DriveActivity.class);
    }

    /**
     * Asks the adapter for the row with no view to reuse, so a new row view bound to that position
     * is returned, not a child already laid out in the list.
     */
    private static View row(QuestionActivity questions, int position) {
        ListView list = questions.findViewById(R.id.questions_list_view);
        return list.getAdapter().getView(position, null, list);
    }

    /** Takes a photo with the camera that the image picker offers. */
    private static void takePhoto(QuestionActivity questions, View row) throws IOException {
        row.findViewById(R.id.question_button_photo).performClick();
        // The photo button starts the picker's chooser for a result; it is taken straight from the
        // shadow.
        photoTaken(questions, shadowOf(questions).getNextStartedActivityForResult().intent);
    }

    /** The camera of the picker's chooser writes its photo and returns to the screen. */
    private static void photoTaken(QuestionActivity questions, Intent chooser) throws IOException {
        // The first of the chooser's initial intents is the camera intent, which carries the file
        // the photo must be written to.
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = new FileOutputStream(output.getPath())) {
            // A 40 × 30 bitmap is saved as a JPEG at quality 90, enough for the screen to find a
            // real image file.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // RESULT_OK with no data, because the camera writes to the output file it was given
        // instead of returning the image.
        shadowOf(questions).receiveResult(chooser, Activity.RESULT_OK, null);
    }

    /** Extends with "pick a date": the date picked in the picker, then OK. */
    private static void extendToDate(DriveActivity drive, DateTime date) throws Exception {
        drive.findViewById(R.id.drive_layout_extend).performClick();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The last choice in the list is "pick a date".
        choices.performItemClick(null, choices.getCount() - 1, choices.getCount() - 1);
        AlertDialog toDate = (AlertDialog) ShadowDialog.getLatestDialog();
        toDate.findViewById(R.id.extend_to_end_date_editTextDate).performClick();
        // Lets the posted work show the date picker fragment.
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) drive.getFragmentManager().findFragmentByTag("Datepickerdialog");
        // Joda months run 1–12 and the picker's run 0–11, so one is subtracted; for example, March
        // is 3 in Joda and 2 in the picker.
        picker.onDayOfMonthSelected(date.getYear(), date.getMonthOfYear() - 1, date.getDayOfMonth());
        // Passes the selected date on to the dialog's listener, which fills in the date field.
        picker.notifyOnDateListener();
        toDate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Like waitFor, but lets the main looper's clock run on (at most 5 s, below the key screen's 10 s resend). */
    private static void waitRunning(String what, BooleanSupplier condition) throws InterruptedException {
        // At most 200 steps: 200 × 50 ms is up to 10 s of real time for server replies, and 200 ×
        // 25 ms is 5 s of looper clock.
        for (int step = 0; step < 200 && !condition.getAsBoolean(); step++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        // Checked once more, so a condition that became true on the last step still passes.
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /**
     * A depth-first search of the view tree for a TextView, EditText included, whose text contains
     * the given string.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    // ---- the server's API, for what a test needs beforehand and to read what reached the server

    /** Books a vehicle at the station for ben, from the next quarter hour (plus the minutes given) for an hour. */
    private int book(int locationId, int minutesLater) throws IOException {
        // Books at a station by its location id.
        return book("\"locationId\":" + locationId, minutesLater);
    }

    /** The same for the vehicle or station that the request names. */
    private int book(String place, int minutesLater) throws IOException {
        // 900000 ms is a quarter hour; for example, at 10:07:30 the integer division and +1 give
        // 10:15, and minutesLater is then added. The 60000L keeps the product in long.
        long from = (System.currentTimeMillis() / 900000 + 1) * 900000 + minutesLater * 60000L;
        // Customer 3 is the one the REST calls authenticate as; the request's id comes back from
        // its Location header.
        String request = rest("POST", "ReservationRequests", "{\"customerId\":3," + place
                + ",\"from\":\"" + Instant.ofEpochMilli(from) + "\",\"until\":\"" + Instant.ofEpochMilli(from + 3600000)
                + "\"}");
        // The first id found in the offers response is taken as the offer to book.
        Matcher offer = Pattern.compile("\"id\":(\\d+)")
                .matcher(rest("GET", "ReservationRequests/" + request + "/Offers", null));
        assertTrue(offer.find());
        // Booking the offer returns the new reservation's id, again from the Location header.
        int id = Integer.parseInt(rest("POST", "Reservations",
                "{\"offerId\":" + offer.group(1) + ",\"callcenterComment\":\"test\"}"));
        // Recorded so that tearDown revokes or closes it after the test.
        booked.add(id);
        return id;
    }

    /** Ben's call of the server's API: the body of the answer, or the id of what a POST created. */
    private static String rest(String method, String path, String json) throws IOException {
        HttpURLConnection c = call(method, path, json);
        // Any status of 300 or above fails the test, with the method, path and status in the
        // message.
        assertFalse(method + " " + path + ": " + c.getResponseCode(), c.getResponseCode() >= 300);
        String location = c.getHeaderField("Location");
        if (location != null) {
            // Returns the last path segment, so for example ".../Reservations/42" gives "42".
            return location.substring(location.lastIndexOf('/') + 1);
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static HttpURLConnection call(String method, String path, String json) throws IOException {
        // No request is sent until a response or the output stream is asked for.
        HttpURLConnection c = (HttpURLConnection) new URL(API + path).openConnection();
        c.setRequestMethod(method);
        // Every call is authenticated with Basic auth as the test customer.
        c.setRequestProperty("Authorization",
                "Basic " + Base64.getEncoder().encodeToString("ben:ben123".getBytes(StandardCharsets.UTF_8)));
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            // The body is written only when JSON is given; GET and DELETE pass null.
            c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }
}
