/*
 * Drives the map screen and the screens it opens under Robolectric, checking what the map shows,
 * which period, distance, customer and driver reach the next load, and what the search and list
 * screens return. Each test opens the main screen through mainScreen, waits for the map fragment
 * to load markers, then taps views, feeds results back with deliver, and reads the map's state by
 * asking it to start the search screen and taking the BookDataWrapper from that intent. Location
 * comes from Robolectric's LocationManager shadow and time from a shifted Joda clock, which moves
 * the screens' timed reload forward. Every controller made by start is kept in started so tearDown
 * can pause it before the clock and the app are reset.
 */
package com.zendavio.basebookingapp;

import static com.zendavio.basebookingapp.AppTestSupport.allText;
import static com.zendavio.basebookingapp.AppTestSupport.shown;
import static com.zendavio.basebookingapp.AppTestSupport.waitFor;
import static com.zendavio.basebookingapp.AppTestSupport.waitForStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.squareup.picasso.Picasso;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.zendavio.basebookingapp.activities.BookActivity;
import com.zendavio.basebookingapp.activities.BookingParametersActivity;
import com.zendavio.basebookingapp.activities.CustomerSelectionActivity;
import com.zendavio.basebookingapp.activities.LoginActivity;
import com.zendavio.basebookingapp.activities.MainActivity;
import com.zendavio.basebookingapp.activities.MapElementListActivity;
import com.zendavio.basebookingapp.activities.PlacesSearchActivity;
import com.zendavio.basebookingapp.activities.ProviderSelectionActivity;
import com.zendavio.basebookingapp.activities.StartActivity;
import com.zendavio.basebookingapp.fragments.MapFragment;
import com.zendavio.basebookingapp.tools.BookDataWrapper;
import com.zendavio.cocosoftrestapi.entities.MapElement;
import com.zendavio.cocosoftrestapi.entities.ReservationOffer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The map, the booking period, customer and driver, place search, the list. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {

    /** The stand-in server's state of the classes that ran before is gone. */
    @BeforeClass
    public static void freshServer() throws Exception {
        // Runs once before any test of this class; setUp then calls startServer before each test.
        AppTestSupport.freshServer();
    }

    /** A few metres from the Kreuzberg station, whose only vehicle is the Fiat 500 (B-DM 106). */
    private static final LatLng ME = new LatLng(52.4990, 13.4030);
    /**
     * Marker position of the station, matched with markerAt's tolerance; ME lies about 49 m from
     * it (0.0004° north ≈ 44 m, 0.0003° east at 52.5° ≈ 20 m).
     */
    private static final LatLng KREUZBERG = new LatLng(52.4986, 13.4033);
    /**
     * Marker position of the second station the tests tap.
     */
    private static final LatLng HAUPTBAHNHOF = new LatLng(52.5251, 13.3694);

    @Before
    public void setUp() throws Exception {
        // Runs before each test; mainScreen also calls it again for providers other than "demo".
        AppTestSupport.startServer();
    }

    /** The screens with 40 s reload timers this test started. */
    private final List<ActivityController<?>> started = new ArrayList<>();

    /** Each test is a fresh app process: its timers stop and the library singletons go. */
    @After
    public void tearDown() throws Exception {
        // Pausing stops each screen's reload timer, so no timer fires while the app is torn down.
        for (ActivityController<?> controller : started) {
            controller.pause();
        }
        // The Joda clock offset is static and outlives the test, so it is reset here; otherwise
        // the next test would start 41 s ahead.
        DateTimeUtils.setCurrentMillisSystem();
        AppTestSupport.endApp();
    }

    @Test
    public void mapShowsTheServersElementsClustersFenceAndInfoWindow() throws Exception {
        // The fix is set before the main screen starts, so the first load already has a position
        // and can show distances.
        locateAt(ME);
        ActivityController<MainActivity> controller = mainScreen("demo", "anna", "anna123");
        // Waits until the map has a GoogleMap and at least one marker.
        MapFragment map = loadedMap(controller.get());
        GoogleMap g = map.getGoogleMap();

        // zoomed out, the three stations and two free vehicles are one cluster; a tap on it zooms in to them
        g.moveCamera(CameraUpdateFactory.zoomTo(9));
        idle();
        // At zoom level 9 every element falls into one cluster marker.
        assertEquals(1, g.getMarkers().size());
        g.clickMarker(g.getMarkers().get(0));
        idle();
        // Tapping the cluster zooms past level 11, where it splits into more than two markers.
        assertTrue(g.getCameraPosition().zoom > 11 && g.getMarkers().size() > 2);

        g.moveCamera(CameraUpdateFactory.zoomTo(15));
        idle();
        // Opens the info window of the station marker at zoom level 15.
        g.clickMarker(markerAt(g, KREUZBERG));
        View info = map.getView();
        // The price comes after a separate request, so the test waits for it before reading the
        // window.
        waitFor("price", () -> visible(info, R.id.map_info_window_textView_price));
        assertEquals("Fiat 500 (B-DM 106)", text(info, R.id.map_info_window_textView_title));
        // The pattern accepts a comma or a dot as decimal mark, so the check does not depend on
        // the device locale.
        assertTrue(text(info, R.id.map_info_window_textView_price).matches("11[,.]00 €.*"));
        // The distance is in whole metres, which holds because ME is about 49 m away.
        assertTrue(text(info, R.id.map_info_window_textView_distance).matches("\\d+ m"));
        assertTrue(visible(info, R.id.map_info_window_fab));
        ImageView image = info.findViewById(R.id.map_info_window_imageView);
        // Picasso hands on its results in batches every 200 ms of the (Robolectric) clock
        waitFor("vehicle image", () -> {
            // Each poll moves the clock on 50 ms, so the 200 ms batch is reached after about four
            // polls.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            return image.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
        });
        // One polygon is drawn, the business area fence of this provider.
        assertEquals(1, g.getPolygons().size());

        // back from another screen, the position follows Android's fixes again
        controller.pause().stop().restart().start().resume();
        // A new fix about 1.2 km north of ME.
        Location moved = toLocation(new LatLng(52.5100, 13.4000));
        // Its timestamp is a minute later than the first fix, so it is the newer fix.
        moved.setTime(System.currentTimeMillis() + 60000);
        LocationManager manager = (LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(moved);
        // Exact comparison holds because the screen is expected to keep the same latitude double
        // it received.
        waitFor("new position", () -> controller.get().getCurrentLocation().getLatitude() == moved.getLatitude());
    }

    @Test
    public void timedReloadMovesAPassedStartAndKeepsALongPeriod() throws Exception {
        ActivityController<MainActivity> controller = mainScreen("demo", "anna", "anna123");
        MainActivity main = controller.get();
        MapFragment map = loadedMap(main);
        // The start of the current period, read before any change, for comparing after the reload.
        Date start = wrapper(map).getStart();

        // a month long period: the Hauptbahnhof's two vehicles are both booked in it
        BookingParametersActivity params = openBookingParameters(main, map);
        // Sets the end 30 days after the start.
        pickDate(params, "Datepickerdialog", R.id.booking_parameters_editTextEndDate, new DateTime(start).plusDays(30));
        // Taps Show and hands the result to the main screen, which reloads the map.
        showResult(main, params);
        reloaded(map);
        long length = wrapper(map).getEnd().getTime() - wrapper(map).getStart().getTime();
        // 30L keeps the product in long: 30 × 86,400,000 ms = 2,592,000,000, more than the largest
        // int.
        assertTrue(length > 30L * 86400000);
        map.getGoogleMap().clickMarker(markerAt(map.getGoogleMap(), HAUPTBAHNHOF));
        idle();
        assertEquals("Hauptbahnhof", text(map.getView(), R.id.map_info_window_textView_title));
        // Both vehicles of this station are booked in the long period, so the booking button is
        // hidden.
        assertEquals(View.INVISIBLE, map.getView().findViewById(R.id.map_info_window_fab).getVisibility());
        // Closes the info window before the timed reload.
        main.onBackPressed();

        // 41 s later the timer reloads; the start, now less than 30 minutes ahead, moves on a unit past that
        DateTimeUtils.setCurrentMillisOffset(41000);
        // The pause and resume restart the screen's timer after the 41 s shift, past the 40 s
        // interval, so a reload follows.
        controller.pause().resume();
        // The reload is done once the start is later than the start read before.
        waitFor("timed reload", () -> wrapper(map).getStart().after(start));
        BookDataWrapper moved = wrapper(map);
        // The moved start is at least 30 minutes ahead of the shifted clock.
        assertTrue(moved.getStart().getTime() >= DateTime.now().plusMinutes(30).getMillis());
        // The period keeps the same length after the move.
        assertEquals(length, moved.getEnd().getTime() - moved.getStart().getTime());
    }

    @Test
    public void withoutLocationPermissionTheMapLoadsAndPointsToTheSettings() throws Exception {
        MainActivity main = mainScreen("demo", "anna", "anna123").get();
        // The permission request the main screen made on start, answered below as a user denial.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        idle();
        // A denial shows the location-services message, and the map still loads.
        assertTrue(shown(main, main.getString(R.string.map_location_services_deactivated_message)));
        MapFragment map = loadedMap(main);
        map.getGoogleMap().clickMarker(markerAt(map.getGoogleMap(), KREUZBERG));
        idle();
        // Without a position the distance field shows the "unknown" text.
        assertEquals(main.getString(R.string.distance_unknown), text(map.getView(), R.id.map_info_window_textView_distance));
    }

    @Test
    public void pickedPeriodAndDistanceReachTheNextLoad() throws Exception {
        MainActivity main = mainScreen("demo", "anna", "anna123").get();
        MapFragment map = loadedMap(main);
        Date start = wrapper(map).getStart();

        // a start two days later than the end: the end follows it by the minimum duration (30 minutes)
        BookingParametersActivity params = openBookingParameters(main, map);
        // The new start is truncated to whole minutes and set two days later, after the current
        // end.
        DateTime newStart = new DateTime(start).withSecondOfMinute(0).withMillisOfSecond(0).plusDays(2);
        pickDate(params, "Datepickerdialog", R.id.booking_parameters_editTextStartDate, newStart);
        ((EditText) params.findViewById(R.id.booking_parameters_editText_planned_distance)).setText("25");
        Intent result = showResult(main, params);
        Date end = (Date) result.getSerializableExtra(BookingParametersActivity.EXTRA_DATE_END);
        // The end is moved to 30 minutes after the new start, the minimum duration.
        assertEquals(newStart.plusMinutes(30).toDate(), end);

        reloaded(map);
        // The next load uses the 25 km entered above.
        assertEquals(25, wrapper(map).getKm());
        assertEquals(end, wrapper(map).getEnd());
        map.getGoogleMap().clickMarker(markerAt(map.getGoogleMap(), KREUZBERG));
        // half an hour of a compact car (2,50) plus 25 km (6,25) plus the fee (1,00)
        waitFor("price for 25 km", () -> text(map.getView(), R.id.map_info_window_textView_price).matches("9[,.]75 €.*"));
    }

    @Test
    public void customerAndDriverSpinnersReloadTheMap() throws Exception {
        MainActivity main = mainScreen("demo", "anna", "anna123").get();
        MapFragment map = loadedMap(main);
        View view = map.getView();
        // With this account both the customer and the driver selection are shown on the map.
        assertTrue(visible(view, R.id.map_layout_customer_selection));
        assertTrue(visible(view, R.id.map_layout_driver_selection));

        // Selects the customer by the text of its spinner row.
        select(view.findViewById(R.id.map_spinner_customer), "Schmidt GmbH");
        // Customer id 2 hides the driver selection.
        waitFor("customer 2", () -> main.getSelectedCustomer().getId() == 2 && !visible(view, R.id.map_layout_driver_selection));
        // The reload for that customer uses driver "d4", and the station marker shows again.
        waitFor("reload", () -> markerAt(map.getGoogleMap(), KREUZBERG) != null && "d4".equals(wrapper(map).getDriverId()));

        // Switching back to the first customer shows the driver selection again.
        select(view.findViewById(R.id.map_spinner_customer), "Anna Schmidt");
        waitFor("drivers", () -> visible(view, R.id.map_layout_driver_selection));
        select(view.findViewById(R.id.map_spinner_driver), "Tom Schmidt");
        // Choosing another driver reloads with driver id "d2".
        waitFor("driver d2", () -> "d2".equals(wrapper(map).getDriverId()) && markerAt(map.getGoogleMap(), KREUZBERG) != null);
        assertEquals(1, main.getSelectedCustomer().getId());
    }

    @Test
    public void manyCustomersAreChosenInTheSelectionScreen() throws Exception {
        MainActivity main = mainScreen("demo", "dora", "dora123").get();
        MapFragment map = loadedMap(main);
        // This account has many customers, so the map hides its customer spinner; the choice is
        // made in a separate screen.
        assertFalse(visible(map.getView(), R.id.map_layout_customer_selection));

        BookingParametersActivity params = openBookingParameters(main, map);
        assertEquals("Dora Fleet", ((TextView) params.findViewById(R.id.booking_parameters_textView_customer_value)).getText().toString());
        params.findViewById(R.id.booking_parameters_customer).performClick();
        // Tapping the customer row starts CustomerSelectionActivity with a request intent.
        Intent request = waitForStarted(params, CustomerSelectionActivity.class);
        CustomerSelectionActivity selection = AppTestSupport.launch(CustomerSelectionActivity.class, request);
        ListView customers = selection.findViewById(R.id.customer_selection_listView);
        // The list offers six customers.
        assertEquals(6, customers.getAdapter().getCount());
        // Tapping position 3 picks a customer, and the screen sets its result.
        customers.performItemClick(null, 3, 3);
        // Passes the selection screen's result back to the parameters screen, as Android would on
        // finish.
        shadowOf(params).receiveResult(request, shadowOf(selection).getResultCode(), shadowOf(selection).getResultIntent());
        assertEquals("Fleet East", ((TextView) params.findViewById(R.id.booking_parameters_textView_customer_value)).getText().toString());

        showResult(main, params);
        // The customer chosen in the list, with id 24, reaches the main screen through showResult.
        assertEquals(24, main.getSelectedCustomer().getId());
        // The reload for that customer uses driver "f4".
        waitFor("reload for Fleet East", () -> "f4".equals(wrapper(map).getDriverId()));
    }

    @Test
    public void searchMovesTheMapToAnAddressOrSelectsAStation() throws Exception {
        locateAt(ME);
        MainActivity main = mainScreen("demo", "anna", "anna123").get();
        MapFragment map = loadedMap(main);

        PlacesSearchActivity search = openSearch(main, map);
        ListView results = search.findViewById(R.id.places_listView_results);
        // A single letter gives no suggestions, checked right after the idle in type.
        type(search, "A");
        assertEquals(0, results.getAdapter().getCount());
        type(search, "Alex");
        // Four letters give two suggestions, a station and an address, and the distance arrives
        // later.
        waitFor("suggestions", () -> results.getAdapter().getCount() == 2);
        View station = results.getAdapter().getView(0, null, results);
        assertEquals("Alexanderplatz", text(station, R.id.map_element_list_entry_textView_title));
        waitFor("distance", () -> !text(results.getAdapter().getView(0, null, results),
                R.id.map_element_list_entry_textView_distance).contains(main.getString(R.string.distance_unknown)));
        // The address suggestion at position 1 closes the search screen.
        results.performItemClick(null, 1, 1);
        waitFor("address", () -> search.isFinishing());
        // The map receives the address and centres on it.
        deliver(main, search);
        idle();
        // The camera target is compared exactly, so it must be the address's coordinates.
        assertEquals(new LatLng(52.5219, 13.4132), map.getGoogleMap().getCameraPosition().target);

        PlacesSearchActivity byName = openSearch(main, map);
        ListView stations = byName.findViewById(R.id.places_listView_results);
        type(byName, "kreuz");
        // A station name part gives one match.
        waitFor("station", () -> stations.getAdapter().getCount() == 1);
        stations.performItemClick(null, 0, 0);
        // Selecting a station opens its info window on the map.
        deliver(main, byName);
        idle();
        assertEquals("Fiat 500 (B-DM 106)", text(map.getView(), R.id.map_info_window_textView_title));
    }

    @Test
    public void listIsSortedByDistanceWithPricesOpensBookingAndFindsOnMap() throws Exception {
        locateAt(ME);
        MainActivity main = mainScreen("demo", "anna", "anna123").get();
        MapFragment map = loadedMap(main);
        MapElementListActivity list = openList(main, map).get();
        ListView rows = list.findViewById(R.id.map_element_list_list_view);
        // The first row is the nearest vehicle, so the list is sorted before the rest is checked.
        waitFor("sorted by distance", () -> text(row(rows, 0), R.id.map_element_list_entry_textView_title).equals("Fiat 500"));
        assertEquals(5, rows.getAdapter().getCount());
        float last = 0;
        // Each row's distance to ME is at least the previous one, so the order is non-decreasing.
        for (int i = 0; i < 5; i++) {
            float distance = toLocation(((MapElement) rows.getAdapter().getItem(i)).getPosition()).distanceTo(toLocation(ME));
            assertTrue(distance >= last);
            last = distance;
        }
        // The first row's extra info includes the price.
        assertTrue(text(row(rows, 0), R.id.map_element_list_entry_textView_add_info).matches(".*11[,.]00 €.*"));

        rows.performItemClick(null, 0, 0);
        // Tapping a row opens the booking screen with that row's offer.
        Intent booking = waitForStarted(list, BookActivity.class);
        assertEquals("Fiat 500", ((ReservationOffer) booking.getSerializableExtra("reservationOffer")).getItem().getName());

        // "Find on map" closes the list; delivering its result to the main screen opens the
        // vehicle on the map.
        row(rows, 0).findViewById(R.id.map_element_list_entry_find_on_map).performClick();
        deliver(main, list);
        idle();
        assertEquals("Fiat 500 (B-DM 106)", text(map.getView(), R.id.map_info_window_textView_title));
    }

    @Test
    public void freeFloatingMapAndListShowEveryAreaDropAnUnavailableVehicleAndReload() throws Exception {
        MainActivity main = mainScreen("city", "anna", "anna123").get();
        MapFragment map = loadedMap(main);
        // This provider has two business areas, each drawn as a polygon.
        waitFor("both business areas", () -> map.getGoogleMap().getPolygons().size() == 2);

        ActivityController<MapElementListActivity> controller = openList(main, map);
        MapElementListActivity list = controller.get();
        ListView rows = list.findViewById(R.id.map_element_list_list_view);
        assertEquals(2, rows.getAdapter().getCount());
        // the booking screen reports the tapped vehicle as no longer available
        int itemId = ((MapElement) rows.getAdapter().getItem(0)).getId();
        rows.performItemClick(null, 0, 0);
        Intent booking = waitForStarted(list, BookActivity.class);
        // Result code 1211 with "item_id" reports that vehicle as unavailable; after the idle its
        // row is removed.
        shadowOf(list).receiveResult(booking, 1211, new Intent().putExtra("item_id", itemId));
        idle();
        // One of the two rows is left.
        assertEquals(1, rows.getCount());

        DateTimeUtils.setCurrentMillisOffset(41000);
        controller.pause().resume();
        // The timed reload restores both vehicles.
        waitFor("timed reload", () -> rows.getCount() == 2);
    }

    @Test
    public void listTapInTrialOpensTheStationOnceAfterTheLogin() throws Exception {
        MainActivity main = mainScreen("demo", "trial", "trial").get();
        ActivityController<MapElementListActivity> controller = openList(main, loadedMap(main));
        MapElementListActivity list = controller.get();
        ListView rows = list.findViewById(R.id.map_element_list_list_view);
        for (int i = 0; i < rows.getCount(); i++) {
            // Clicks the station's row; as trial user, the tap first asks for a login.
            if (((MapElement) rows.getAdapter().getItem(i)).getName().equals("Kreuzberg")) {
                rows.performItemClick(null, i, i);
            }
        }
        // The login dialog is added as a fragment tagged "login" in the list screen.
        waitFor("login dialog", () -> list.getSupportFragmentManager().findFragmentByTag("login") != null);
        View form = ((DialogFragment) list.getSupportFragmentManager().findFragmentByTag("login")).getDialog()
                .getWindow().getDecorView();
        ((EditText) form.findViewById(R.id.login_editText_username)).setText("anna");
        EditText password = form.findViewById(R.id.login_editText_password);
        password.setText("anna123");
        // GO on the password field submits the dialog's login.
        password.onEditorAction(EditorInfo.IME_ACTION_GO);
        // After the login the booking screen opens with the tapped station's offer.
        Intent booking = waitForStarted(list, BookActivity.class);
        assertEquals("Fiat 500", ((ReservationOffer) booking.getSerializableExtra("reservationOffer")).getItem().getName());

        // the next timed reload rebuilds the list and opens nothing
        ListAdapter before = rows.getAdapter();
        DateTimeUtils.setCurrentMillisOffset(41000);
        controller.pause().resume();
        // The reload is done once the list has a new adapter.
        waitFor("timed reload", () -> rows.getAdapter() != before);
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            // A showing ProgressDialog would mean the offers are being requested again.
            assertFalse("offers requested again", dialog instanceof ProgressDialog && dialog.isShowing());
        }
        // No second booking intent is queued, so the tap is handled only once.
        assertEquals(null, nextStarted(list, BookActivity.class));
    }

    // ---- the user's steps

    private static void idle() {
        // Runs all tasks queued on the main looper, so posted UI work takes effect before the next
        // check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Location permission granted and a fix from the GPS provider, as Android's LocationManager gives it. */
    private static void locateAt(LatLng position) {
        // Permission and location are set on the application, so each screen started afterwards
        // sees them.
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider must be enabled for the simulated fix to be reported.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = toLocation(position);
        // Timestamped with the current time.
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
    }

    private static Location toLocation(LatLng position) {
        // Only the provider, latitude and longitude are set; the timestamp is left to the caller.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(position.latitude);
        location.setLongitude(position.longitude);
        return location;
    }

    /** Logs in at the provider (ignoring an update notice) and starts the main screen, keeping its controller. */
    private ActivityController<MainActivity> mainScreen(String shortcut, String user, String password) throws Exception {
        // "demo" uses AppTestSupport's login, which apparently needs no update notice.
        if (shortcut.equals("demo")) {
            return start(MainActivity.class, AppTestSupport.logIn(AppTestSupport.openLogin("demo"), user, password));
        }
        AppTestSupport.startServer();
        StartActivity launcher = AppTestSupport.launch(StartActivity.class, new Intent());
        ProviderSelectionActivity providers = AppTestSupport.launch(ProviderSelectionActivity.class,
                waitForStarted(launcher, ProviderSelectionActivity.class));
        EditText code = providers.findViewById(R.id.provider_selection_editText_shortcut);
        code.setText(shortcut);
        code.onEditorAction(EditorInfo.IME_ACTION_GO);
        // Other providers show an update notice on selection; null means any new dialog counts.
        ignoreUpdateNotice(null);
        LoginActivity login = AppTestSupport.launch(LoginActivity.class, waitForStarted(providers, LoginActivity.class));
        ((EditText) login.findViewById(R.id.login_editText_username)).setText(user);
        EditText passwordView = login.findViewById(R.id.login_editText_password);
        passwordView.setText(password);
        // The latest dialog is recorded before submitting, so the next wait only accepts a newer
        // one.
        android.app.Dialog first = ShadowDialog.getLatestDialog();
        passwordView.onEditorAction(EditorInfo.IME_ACTION_GO);
        // The login raises a second update notice, told apart from the first by being a different
        // dialog.
        ignoreUpdateNotice(first);
        // The main screen is built with a kept controller, so the test can pause and resume it.
        return start(MainActivity.class, waitForStarted(login, MainActivity.class));
    }

    private static Intent nextStarted(Activity activity, Class<? extends Activity> next) {
        // getNextStartedActivity takes intents off the queue, so the intents before the match are
        // used up too.
        for (Intent intent = shadowOf(activity).getNextStartedActivity(); intent != null;
                intent = shadowOf(activity).getNextStartedActivity()) {
            // Implicit intents have no component and are skipped.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(next.getName())) {
                return intent;
            }
        }
        // Null when the queue runs out without an intent for that class.
        return null;
    }

    private static void ignoreUpdateNotice(android.app.Dialog previous) throws InterruptedException {
        // Waits for a dialog other than the given one, because the earlier notice may still be the
        // latest.
        waitFor("update notice", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != previous);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    private <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        // setup() runs create, start, resume and makes the screen visible.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Kept so tearDown can pause its timer.
        started.add(controller);
        // Window focus is delivered by hand, as a shown window would get it.
        controller.get().onWindowFocusChanged(true);
        return controller;
    }

    private static MapFragment loadedMap(MainActivity main) throws InterruptedException {
        // The map is a platform fragment, so it is found through getFragmentManager, not the
        // support manager.
        MapFragment map = (MapFragment) main.getFragmentManager().findFragmentById(R.id.main_content_frame);
        // Loaded means a GoogleMap exists and has at least one marker.
        waitFor("map elements", () -> map.getGoogleMap() != null && !map.getGoogleMap().getMarkers().isEmpty());
        return map;
    }

    private static void reloaded(MapFragment map) throws InterruptedException {
        // The reload is taken as finished when the reload progress bar is no longer visible.
        waitFor("reload", () -> !visible(map.getView(), R.id.map_progress_bar_reload));
    }

    /** What the map would hand to the next screen: its elements, period, km and driver. */
    private static BookDataWrapper wrapper(MapFragment map) {
        // Opening the search screen makes the map put its BookDataWrapper into the search intent,
        // which is read back as the map's state.
        map.onSearchClicked(null);
        // nextStarted takes this intent off the queue, so each call leaves no search intent
        // behind.
        return (BookDataWrapper) nextStarted(map.getActivity(), PlacesSearchActivity.class)
                .getParcelableExtra(PlacesSearchActivity.EXTRA_BOOK_DATA_WRAPPER);
    }

    private static Marker markerAt(GoogleMap g, LatLng position) {
        for (Marker marker : g.getMarkers()) {
            // 1e-6 degrees is about 0.1 m, enough to absorb rounding of the positions.
            if (Math.abs(marker.getPosition().latitude - position.latitude) < 1e-6
                    && Math.abs(marker.getPosition().longitude - position.longitude) < 1e-6) {
                return marker;
            }
        }
        // Null when no marker sits at the position, for example when its element is not loaded.
        return null;
    }

    private static BookingParametersActivity openBookingParameters(MainActivity main, MapFragment map) throws Exception {
        // Tapping the times area opens the booking parameters screen.
        map.getView().findViewById(R.id.map_layout_times).performClick();
        return AppTestSupport.launch(BookingParametersActivity.class, waitForStarted(main, BookingParametersActivity.class));
    }

    /** Taps the date field, taps the day in the picker and confirms it. */
    private static void pickDate(Activity activity, String tag, int field, DateTime day) throws Exception {
        activity.findViewById(field).performClick();
        idle();
        // The dialog tag is given by the caller, for example "Datepickerdialog".
        DatePickerDialog picker = (DatePickerDialog) activity.getFragmentManager().findFragmentByTag(tag);
        // Joda months run 1 to 12 and the picker's 0 to 11, so March is passed as 2.
        picker.onDayOfMonthSelected(day.getYear(), day.getMonthOfYear() - 1, day.getDayOfMonth());
        // Confirms the day with the picker's OK button.
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
        idle();
    }

    /** Taps "Show" and hands the result to the map, as Android does; returns the result. */
    private static Intent showResult(MainActivity main, BookingParametersActivity params) {
        // Show sets the screen's result, which deliver then passes on.
        params.onShowClicked(null);
        return deliver(main, params);
    }

    private static Intent deliver(Activity caller, Activity finished) {
        Intent result = shadowOf(finished).getResultIntent();
        // The finished screen's own intent is given as the request, which the caller's shadow
        // matches to its started request.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), result);
        // The result is handled on the main thread before the caller checks it.
        idle();
        return result;
    }

    private static PlacesSearchActivity openSearch(MainActivity main, MapFragment map) throws Exception {
        // The search icon on the map starts the search screen.
        map.getView().findViewById(R.id.map_imageView_search).performClick();
        return AppTestSupport.launch(PlacesSearchActivity.class, waitForStarted(main, PlacesSearchActivity.class));
    }

    private ActivityController<MapElementListActivity> openList(MainActivity main, MapFragment map) throws Exception {
        View button = map.getView().findViewById(R.id.map_imageView_list);
        // The button is tapped again on each poll until an intent is queued; peek leaves it in the
        // queue for waitForStarted.
        waitFor("list", () -> {
            button.performClick();
            return shadowOf(main).peekNextStartedActivity() != null;
        });
        // Built with start, so its timer is paused in tearDown.
        return start(MapElementListActivity.class, waitForStarted(main, MapElementListActivity.class));
    }

    private static void type(PlacesSearchActivity search, String text) {
        ((EditText) search.findViewById(R.id.places_autocompleteTextView_search)).setText(text);
        // Runs the lookup the new text queued.
        idle();
    }

    private static void select(Spinner spinner, String name) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            View row = spinner.getAdapter().getView(i, null, spinner);
            // Matches any text in the row's views, so the name can be part of a longer label.
            if (allText(row).contains(name)) {
                // The selection fires the spinner's listener, and the idle lets the resulting work
                // run.
                spinner.setSelection(i);
                idle();
                return;
            }
        }
        // Fails the test when no row contains the name, rather than selecting nothing.
        throw new AssertionError("no " + name);
    }

    private static View row(ListView list, int position) {
        // A new row view is built each time, so it shows the adapter's current data.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View parent, int id) {
        // Throws ClassCastException when the view is not a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static boolean visible(View parent, int id) {
        // INVISIBLE and GONE both count as not visible.
        return parent.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
