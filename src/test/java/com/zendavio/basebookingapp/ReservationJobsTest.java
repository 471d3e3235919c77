/*
 * Drives the app's reservation screens end to end under Robolectric against a local test server,
 * acting as a user who taps through the drawer, the reservation list, the details, edit and delete
 * screens. Each test logs in through mainScreen and reaches each later screen by clicking, then
 * launching the intent the previous screen started through launch, which records every controller
 * in screens so tearDown can pause them. Changes made from "another device" go straight to the
 * server through book and http. The UI is then polled with waitFor, which runs pending main-thread
 * work between checks. Server state is reset once for the class, while the server is started
 * before every test.
 */
package com.zendavio.basebookingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.zendavio.basebookingapp.activities.DeleteReservationActivity;
import com.zendavio.basebookingapp.activities.EditReservationActivity;
import com.zendavio.basebookingapp.activities.MainActivity;
import com.zendavio.basebookingapp.activities.ReservationDetailActivity;
import com.zendavio.basebookingapp.fragments.MyReservationsFragment;
import com.zendavio.cocosoftrestapi.entities.Customer;
import com.zendavio.cocosoftrestapi.entities.Reservation;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** My reservations, a reservation's details, editing and cancelling it. */
@RunWith(RobolectricTestRunner.class)
public class ReservationJobsTest {

    /** The stand-in server's state of the classes that ran before is gone. */
    @BeforeClass
    public static void freshServer() throws Exception {
        // Runs once before this class's tests, so reservations booked by one test here are still
        // on the server for the tests that follow; setUp only starts the server.
        AppTestSupport.freshServer();
    }

    /**
     * Base of every direct REST call: http prefixes each path with it, and book strips it from a
     * returned Location header to get a relative path.
     */
    private static final String API = "http://localhost:" + AppTestSupport.PORT + "/api/demo/";

    /**
     * Controllers of every activity started through launch, in launch order; index 0 is the main
     * screen, which myReservationsFilterAndSync relies on.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
    }

    /** Each test is a fresh app process: its screens pause (ending their timers) and the library singletons go. */
    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> screen : screens) {
            screen.pause();
        }
        AppTestSupport.endApp();
    }

    /** The drawer's list with month headers, the customer filter with "all", and a booking made elsewhere synced in. */
    @Test
    public void myReservationsFilterAndSync() throws Exception {
        // Booked directly for customer 2 before the app logs in: 3 * 1440 minutes puts the start
        // three days ahead, lasting one hour.
        long other = book(2, 106, 3 * 1440, 60);
        MainActivity main = mainScreen("anna", "anna123");
        StickyListHeadersListView list = openMyReservations(main);
        // Allows 10 s instead of the shared default; seeing another customer's booking proves the
        // list covers all customers.
        waitFor("all customers", 10000, () -> ids(list).contains(other));
        assertTrue(ids(list).containsAll(List.of(1L, 2L, 3L)));
        // The header text must be the first row's start formatted as full month name and
        // four-digit year, so a March start gives the month name followed by its year.
        Reservation first = (Reservation) list.getAdapter().getItem(0);
        View header = ((se.emilsjolander.stickylistheaders.StickyListHeadersAdapter) list.getAdapter()).getHeaderView(0, null, list);
        assertEquals(new SimpleDateFormat("MMMM yyyy").format(first.getFrom()),
                ((TextView) header.findViewById(android.R.id.text1)).getText().toString());

        Spinner customers = main.findViewById(R.id.my_reservations_spinner_customer);
        // Position 0 of the customer spinner is the synthetic "all customers" entry, named from a
        // string resource rather than by the server.
        assertEquals(main.getString(R.string.customers_all_customers), ((Customer) customers.getItemAtPosition(0)).getName());
        // Position 2 must be customer 2, the owner of the direct booking, so the filtered list
        // holds that booking but not reservation 1.
        customers.setSelection(2);
        waitFor("customer 2 only", () -> ids(list).contains(other) && !ids(list).contains(1L));
        customers.setSelection(0);
        waitFor("all again", () -> ids(list).contains(1L) && ids(list).contains(other));
        // Switching the filter away and back must not leave duplicate rows: the set of ids is
        // exactly as large as the list.
        assertEquals(new java.util.HashSet<>(ids(list)).size(), ids(list).size());

        // a reservation opened and the app left meanwhile: back on the list, the sync goes on
        openDetails(main, list, 1);
        // Cycles the main screen through pause, stop, restart, start and resume while the details
        // are open; the booking is made only after this, so only the running sync can bring it in,
        // hence the 30 s wait.
        screens.get(0).pause().stop().restart().start().resume();
        int booked = book(2, 106, 4 * 1440, 60);
        // Cast to long because ids holds Long values, and contains with an Integer would never
        // match.
        waitFor("sync", 30000, () -> ids(list).contains((long) booked));
    }

    /** Paging: 15 reservations at first; scrolled to the end, the list loads the rest once. */
    @Test
    public void myReservationsLoadTheNextPageAtTheEnd() throws Exception {
        MainActivity main = mainScreen("emil", "emil123");
        StickyListHeadersListView list = openMyReservations(main);
        waitFor("first page", () -> !ids(list).isEmpty());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); // a frame lays it out
        // Before scrolling, the list holds exactly one packet of rows.
        assertEquals(MyReservationsFragment.RESERVATIONS_LOADING_PACKET, ids(list).size());

        // Scrolls half a list height at a time until the last row is visible; the 50-step cap ends
        // the loop even if the list cannot scroll further. Reaching the end is what asks for the
        // next page.
        for (int i = 0; i < 50 && list.getLastVisiblePosition() < ids(list).size() - 1; i++) {
            list.getWrappedList().scrollListBy(list.getHeight() / 2);
        }
        // The expected ids 31 to 50 are 20 rows, so the second page adds 5 to the first 15, and
        // nothing is loaded twice.
        waitFor("next page", () -> ids(list).size() > MyReservationsFragment.RESERVATIONS_LOADING_PACKET);
        // newest first, each once: the seeded 31..50 of emil's customer
        assertEquals(java.util.stream.LongStream.rangeClosed(31, 50).boxed().collect(java.util.stream.Collectors.toList()),
                ids(list));
    }

    /** For a trial user, My reservations asks to log in first, then lists the real user's reservations. */
    @Test
    public void trialUserLogsInForMyReservations() throws Exception {
        MainActivity main = mainScreen("trial", "trial");
        StickyListHeadersListView list = openMyReservations(main);
        // For the trial account the newest dialog is the login prompt, shown in place of the list.
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login.isShowing());
        ((EditText) login.findViewById(R.id.login_editText_username)).setText("anna");
        EditText password = login.findViewById(R.id.login_editText_password);
        password.setText("anna123");
        // The Go action on the password field submits the login as the keyboard key would, with no
        // button click.
        password.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_GO);
        waitFor("anna's reservations", () -> ids(list).contains(1L));
        assertFalse(login.isShowing());
        // Checks that no later dialog is left open either, not only the login one.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The customer filter appears once a real user is logged in.
        assertEquals(View.VISIBLE, main.findViewById(R.id.my_reservations_spinner_customer).getVisibility());
    }

    /** A row opens the details: item, category, station, times, price and the buttons its times allow; reload. */
    @Test
    public void detailsOfAReservation() throws Exception {
        MainActivity main = mainScreen("anna", "anna123");
        // Reservation 1 offers both More and Edit, while reservation 3 below offers neither, so
        // the buttons follow each reservation's times.
        ReservationDetailActivity detail = openDetails(main, openMyReservations(main), 1);
        assertEquals("VW Golf (B-DM 101)", text(detail, R.id.reservation_detail_textView_title));
        assertEquals("Compact", text(detail, R.id.reservation_detail_textView_category));
        assertTrue(text(detail, R.id.reservation_detail_textView_location).startsWith("Alexanderplatz"));
        assertFalse(text(detail, R.id.reservation_detail_textView_start_value).isEmpty());
        assertTrue(text(detail, R.id.reservation_detail_textView_price_value).contains("€"));
        // shows searches every TextView in the window, so the text is found wherever the screen
        // lays it out.
        assertTrue(shows(detail, "CC-471"));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.reservation_detail_button_more).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.reservation_detail_button_edit).getVisibility());

        ReservationDetailActivity past = openDetails(main, openMyReservations(main), 3);
        assertEquals(View.GONE, past.findViewById(R.id.reservation_detail_button_edit).getVisibility());
        assertEquals(View.GONE, past.findViewById(R.id.reservation_detail_button_more).getVisibility());

        // cancelled elsewhere: a reload closes the details as revoked
        int booked = book(2, 103, 6 * 1440, 60);
        // The list is refreshed by hand so the fresh booking is a row before its details are
        // opened.
        pull(main, R.id.my_reservations_swipeContainer);
        ReservationDetailActivity other = openDetails(main, openMyReservations(main), booked);
        // Deleted on the server while its details are open; refreshing the details then finds it
        // revoked and closes them with RESULT_CODE_DELETED.
        http("DELETE", "Reservations/" + booked, null);
        pull(other, R.id.reservation_detail_swipeContainer);
        waitFor("closed", other::isFinishing);
        assertEquals(DeleteReservationActivity.RESULT_CODE_DELETED, shadowOf(other).getResultCode());
    }

    /** A new end date through request, offer and PUT; the details show the change. */
    @Test
    public void editReservation() throws Exception {
        MainActivity main = mainScreen("anna", "anna123");
        ReservationDetailActivity detail = openDetails(main, openMyReservations(main), 2);
        String oldEnd = text(detail, R.id.reservation_detail_textView_end_value);
        detail.findViewById(R.id.reservation_detail_button_edit).performClick();
        // Robolectric records a started activity but does not create it, so the started intent is
        // taken and launched here.
        Intent editIntent = AppTestSupport.waitForStarted(detail, EditReservationActivity.class);
        EditReservationActivity edit = launch(EditReservationActivity.class, editIntent);

        // The reservation arrives as the serializable extra "reservation"; the new end date is
        // derived from its until, one day later.
        Reservation reservation = (Reservation) editIntent.getSerializableExtra("reservation");
        pickEndDate(edit, new DateTime(reservation.getUntil()).plusDays(1));
        save(edit);
        waitFor("saved", edit::isFinishing);
        assertEquals(EditReservationActivity.RESULT_RESERVATION_CHANGED, shadowOf(edit).getResultCode());
        // Activity results are not delivered by themselves here, so the edit screen's code and
        // data are passed to the details by hand before the new end is read.
        shadowOf(detail).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertFalse(oldEnd.equals(text(detail, R.id.reservation_detail_textView_end_value)));
        assertTrue(shows(detail, detail.getString(R.string.reservation_changed_message)));
        // The server's until must equal Instant.toString of the new end, an ISO-8601 UTC string
        // ending in Z, compared character for character.
        JsonObject onServer = JsonParser.parseString(http("GET", "Reservations/2", null)).getAsJsonObject();
        assertEquals(Instant.ofEpochMilli(new DateTime(reservation.getUntil()).plusDays(1).getMillis()).toString(),
                onServer.get("until").getAsString());
    }

    /** Editing mistakes: an end before the start, and a length the rules refuse; nothing is changed. */
    @Test
    public void editTimesTheRulesRefuse() throws Exception {
        MainActivity main = mainScreen("anna", "anna123");
        ReservationDetailActivity detail = openDetails(main, openMyReservations(main), 1);
        detail.findViewById(R.id.reservation_detail_button_edit).performClick();
        EditReservationActivity edit = launch(EditReservationActivity.class,
                AppTestSupport.waitForStarted(detail, EditReservationActivity.class));
        Reservation reservation = (Reservation) edit.getIntent().getSerializableExtra("reservation");

        // One day before the start gives an end before the start; the app rejects it locally, so
        // the message is checked without waiting.
        pickEndDate(edit, new DateTime(reservation.getFrom()).minusDays(1));
        save(edit);
        assertTrue(shows(edit, edit.getString(R.string.error_message_end_time_before_start)));

        // Snackbars queue, so without waiting out the first error, the second would stay behind it
        // and shows would not find it.
        afterSnackbar();
        // Five days past the current end is a length the rules refuse; the answer comes from the
        // server, hence the wait.
        pickEndDate(edit, new DateTime(reservation.getUntil()).plusDays(5));
        save(edit);
        waitFor("refused", () -> shows(edit, edit.getString(R.string.durationmaximum)));
        assertFalse(edit.isFinishing());
    }

    /**
     * Delete from the details' "more" sheet; the details close and My reservations shows it revoked, and the
     * shorter list's request for its next page brings no row again (nor the cancelled seed reservation 4).
     */
    @Test
    public void cancelReservation() throws Exception {
        // A fresh booking five days ahead, so cancelling it leaves the seeded reservations
        // untouched.
        int booked = book(2, 106, 5 * 1440, 60);
        MainActivity main = mainScreen("anna", "anna123");
        StickyListHeadersListView list = openMyReservations(main);
        ReservationDetailActivity detail = openDetails(main, list, booked);
        DeleteReservationActivity delete = openDelete(detail);
        delete.findViewById(R.id.delete_reservation_button_delete).performClick();
        waitFor("revoked", delete::isFinishing);

        // The delete screen's result goes to the details with no data; on RESULT_CODE_DELETED the
        // details finish at once, and their result is then handed on to the main screen.
        shadowOf(detail).receiveResult(delete.getIntent(), shadowOf(delete).getResultCode(), null);
        assertTrue(detail.isFinishing());
        shadowOf(main).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        assertTrue(shows(main, main.getString(R.string.reservation_revoked_message)));
        // The row is gone right after the result, without a reload.
        assertFalse(ids(list).contains((long) booked));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); // a frame lays it out
        SwipeRefreshLayout swipe = main.findViewById(R.id.my_reservations_swipeContainer);
        // The shorter list asks for its next page; the refresh indicator stopping marks that load
        // as done, before duplicates and reservation 4 are checked.
        waitFor("next page", () -> !swipe.isRefreshing());
        assertEquals(new java.util.HashSet<>(ids(list)).size(), ids(list).size());
        assertFalse(ids(list).contains(4L));
    }

    /** Cancelling shortly before the start: the server asks for a call-centre comment; an empty one is refused. */
    @Test
    public void cancelWithCallcenterComment() throws Exception {
        // Starts only 40 minutes from now, which makes the server ask for a call-centre comment.
        int booked = book(2, 103, 40, 60);
        MainActivity main = mainScreen("anna", "anna123");
        ReservationDetailActivity detail = openDetails(main, openMyReservations(main), booked);
        DeleteReservationActivity delete = openDelete(detail);
        android.support.v7.app.AlertDialog dialog = askedForComment(delete);

        // With the comment still empty the positive button must leave the dialog open; idling then
        // lets the error message be posted.
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shows(delete, delete.getString(R.string.revoke_callcenter_error_message)));

        // The first EditText in the dialog's view tree is the comment field.
        find(dialog.getWindow().getDecorView(), EditText.class).setText("Customer called, car not needed");
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor("revoked", delete::isFinishing);
        assertEquals(DeleteReservationActivity.RESULT_CODE_DELETED, shadowOf(delete).getResultCode());
        // A revoked reservation stays on the server with state "Cancelled".
        assertEquals("Cancelled", JsonParser.parseString(http("GET", "Reservations/" + booked, null)).getAsJsonObject()
                .get("state").getAsString());
    }

    /** A comment sent for a reservation that was revoked meanwhile elsewhere: the error shows, the screen stays. */
    @Test
    public void cancelWithCommentFailingShowsError() throws Exception {
        int booked = book(2, 104, 45, 60);
        MainActivity main = mainScreen("anna", "anna123");
        DeleteReservationActivity delete = openDelete(openDetails(main, openMyReservations(main), booked));
        android.support.v7.app.AlertDialog dialog = askedForComment(delete);
        // Revoked directly with the comment as a URL-encoded query parameter, %20 being the space,
        // while the app's dialog is still open.
        http("DELETE", "Reservations/" + booked + "?callcenterComment=other%20device", null);
        // Lets any snackbar from asking for the comment leave, so the error snackbar can show.
        afterSnackbar();

        find(dialog.getWindow().getDecorView(), EditText.class).setText("Customer called");
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor("error", () -> shows(delete, delete.getString(R.string.error_message_reservation_revoke_failed)));
        assertFalse(delete.isFinishing());
    }

    /** For a user whose profile has no system user the details show, without Start (no right to open vehicles). */
    @Test
    public void detailsForAUserWithoutSystemUser() throws Exception {
        // This account's profile has no system user; its reservation 7 shows Edit but no Start.
        MainActivity main = mainScreen("finn", "finn123");
        ReservationDetailActivity detail = openDetails(main, openMyReservations(main), 7);
        assertEquals(View.GONE, detail.findViewById(R.id.reservation_detail_button_start).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.reservation_detail_button_edit).getVisibility());
    }

    // ---- steps as a user takes them

    private MainActivity mainScreen(String user, String password) throws Exception {
        // The "demo" login matches the tenant segment of API; the intent logIn returns opens the
        // main screen.
        return launch(MainActivity.class, AppTestSupport.logIn(AppTestSupport.openLogin("demo"), user, password));
    }

    /** As AppTestSupport.launch, keeping the screen to pause it at the end. */
    private <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup runs the screen through create, start, post-create, resume and visible; window
        // focus is then reported by hand as a shown screen would get it.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controller.get().onWindowFocusChanged(true);
        screens.add(controller);
        return controller.get();
    }

    /**
     * Selects the drawer item by its menu id as a tap would; the list exists only once the
     * fragment's views are made, hence the wait.
     */
    private StickyListHeadersListView openMyReservations(MainActivity main) throws Exception {
        ((android.support.design.widget.NavigationView) main.findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(MainActivity.MY_RESERVATIONS_ID, 0);
        waitFor("my reservations", () -> main.findViewById(R.id.my_reservations_listView) != null);
        return main.findViewById(R.id.my_reservations_listView);
    }

    private ReservationDetailActivity openDetails(MainActivity main, StickyListHeadersListView list, long id)
            throws Exception {
        // The row must be loaded first; it is clicked at its list position with the reservation id
        // as the row id and no view.
        waitFor("row " + id, () -> ids(list).contains(id));
        list.getWrappedList().performItemClick(null, ids(list).indexOf(id), id);
        return launch(ReservationDetailActivity.class,
                AppTestSupport.waitForStarted(main, ReservationDetailActivity.class));
    }

    private DeleteReservationActivity openDelete(ReservationDetailActivity detail) throws Exception {
        detail.findViewById(R.id.reservation_detail_button_more).performClick();
        // More opens a sheet dialog; the first AdapterView in it is the action list, and its item
        // 0 leads to the delete screen.
        AdapterView<?> sheet = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), AdapterView.class);
        sheet.performItemClick(sheet.getChildAt(0), 0, sheet.getItemIdAtPosition(0));
        return launch(DeleteReservationActivity.class,
                AppTestSupport.waitForStarted(detail, DeleteReservationActivity.class));
    }

    /** Pull to refresh: the layout hands the finished gesture to its listener. */
    private static void pull(Activity activity, int swipeLayout) throws Exception {
        // SwipeRefreshLayout keeps its listener in a private field, read here by reflection so
        // onRefresh can be called without faking a gesture; renaming that field in the library
        // breaks this helper.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(swipeLayout))).onRefresh();
    }

    /** Delete, answered by the server's request for a call-centre comment: the comment dialog. */
    private static android.support.v7.app.AlertDialog askedForComment(DeleteReservationActivity delete) throws Exception {
        delete.findViewById(R.id.delete_reservation_button_delete).performClick();
        // Waits for a shown dialog that holds an EditText, which tells the comment dialog apart
        // from the More sheet shown before.
        waitFor("comment asked", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class) != null);
        return (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void pickEndDate(EditReservationActivity edit, DateTime date) throws Exception {
        // Opening the field posts the picker, so the looper runs before the picker fragment is
        // looked up by its tag.
        edit.findViewById(R.id.edit_reservation_editTextEndDate).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) edit.getFragmentManager().findFragmentByTag("Datepickerdialog");
        // Joda months run from 1 to 12 and the picker's from 0 to 11, so March is passed as 2;
        // notifyOnDateListener then hands the date to the edit screen.
        picker.onDayOfMonthSelected(date.getYear(), date.getMonthOfYear() - 1, date.getDayOfMonth());
        picker.notifyOnDateListener();
        picker.dismiss();
    }

    private static void save(EditReservationActivity edit) {
        // The save button is found by its label, and every matching button is clicked.
        for (View v : views(edit.getWindow().getDecorView())) {
            if (v instanceof Button && ((Button) v).getText().toString().equals(edit.getString(R.string.edit_reservation_save))) {
                v.performClick();
            }
        }
    }

    // ---- what the screens show

    private static List<Long> ids(StickyListHeadersListView list) {
        List<Long> ids = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // Before the first load the adapter is null, which gives an empty list rather than an
        // exception.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            ids.add(((Reservation) adapter.getItem(i)).getId().longValue());
        }
        return ids;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Matches any TextView whose text contains the given text, not only an exact match.
     */
    private static boolean shows(Activity activity, String text) {
        for (View v : views(activity.getWindow().getDecorView())) {
            if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Depth-first, parent before children, the root included, so a view with no children yields a
     * list of one.
     */
    private static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        all.add(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            all.addAll(views(((ViewGroup) root).getChildAt(i)));
        }
        return all;
    }

    /**
     * Returns the first match in that order, or null when none exists.
     */
    private static <T> T find(View root, Class<T> type) {
        for (View v : views(root)) {
            if (type.isInstance(v)) {
                return type.cast(v);
            }
        }
        return null;
    }

    /** Snackbars queue: the one shown goes after its 3.5 s. */
    private static void afterSnackbar() {
        // Four seconds outlasts the 3.5 s a snackbar stays.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
    }

    /**
     * Uses the default timeout of AppTestSupport.
     */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        AppTestSupport.waitFor(what, condition);
    }

    private static void waitFor(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before the deadline, so one already met returns at once. Each
        // round runs pending main-thread work, so results posted from network callbacks reach the
        // views, then sleeps 50 ms for background threads; passing the deadline fails the test
        // with the given name.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    // ---- the same user on another device, straight against the server

    /** Books the item for the customer from now + fromMinutes; returns the reservation id. */
    private static int book(int customerId, int itemId, int fromMinutes, int minutes) throws Exception {
        // Rounds now down to a whole minute, so 125,000 ms becomes 120,000, then adds fromMinutes
        // minutes; the long literal keeps the product from overflowing int.
        long from = System.currentTimeMillis() / 60000 * 60000 + fromMinutes * 60000L;
        JsonObject request = new JsonObject();
        request.addProperty("customerId", customerId);
        request.addProperty("itemId", itemId);
        request.addProperty("from", Instant.ofEpochMilli(from).toString());
        request.addProperty("until", Instant.ofEpochMilli(from + minutes * 60000L).toString());
        // The request's Location is an absolute URL; stripping API leaves the path that /Offers is
        // appended to.
        String requestUrl = http("POST", "ReservationRequests", request.toString());
        String offers = http("GET", requestUrl.substring(API.length()) + "/Offers", null);
        JsonObject data = new JsonObject();
        // The first offer listed is the one booked.
        data.add("offerId", JsonParser.parseString(offers).getAsJsonObject().getAsJsonArray("listData").get(0)
                .getAsJsonObject().get("id"));
        String location = http("POST", "Reservations", data.toString());
        // The new id is the last path segment of the Location header.
        return Integer.parseInt(location.substring(location.lastIndexOf('/') + 1));
    }

    /** Returns the Location header of a 201, else the body. */
    private static String http(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(API + path).openConnection();
        c.setRequestMethod(method);
        // Every direct call is authenticated as one fixed account over HTTP Basic.
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("anna:anna123".getBytes(StandardCharsets.UTF_8)));
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Any status of 300 or more fails the test, naming method, path and code.
        assertTrue(method + " " + path + ": " + c.getResponseCode(), c.getResponseCode() < 300);
        if (c.getResponseCode() == 201) {
            return c.getHeaderField("Location");
        }
        // The \A delimiter makes the whole body a single token; an empty body returns "".
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }
}
