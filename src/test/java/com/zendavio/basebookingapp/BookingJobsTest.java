/*
 * Runs booking flows end to end under Robolectric against the local StubServer, restarted once per
 * class so that bookings made by earlier classes do not change its answers. Each test logs in,
 * delivers a rental period as the period screen's result, and taps a map marker and its book
 * button. It then follows the offer choice, booking form, dialogs and main screen, launching each
 * next activity from the intent the previous one started. Activities launched through keep and
 * open are collected in opened, so tearDown can pause them before endApp drops the library
 * singletons and pending requests. The helpers at the end read markers, dialogs and views.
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

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.zendavio.basebookingapp.activities.BookActivity;
import com.zendavio.basebookingapp.activities.BookingParametersActivity;
import com.zendavio.basebookingapp.activities.LocationActivity;
import com.zendavio.basebookingapp.activities.LoginActivity;
import com.zendavio.basebookingapp.activities.MainActivity;
import com.zendavio.basebookingapp.activities.ProviderSelectionActivity;
import com.zendavio.basebookingapp.activities.ReservationDetailActivity;
import com.zendavio.basebookingapp.activities.StartActivity;
import com.zendavio.basebookingapp.activities.StartEndReservationActivity;
import com.zendavio.basebookingapp.adapter.MyReservationsAdapter;
import com.zendavio.basebookingapp.fragments.EstimateDialogFragment;
import com.zendavio.basebookingapp.fragments.MapFragment;
import com.zendavio.basebookingapp.fragments.PriceInfoDialogFragment;
import com.zendavio.basebookingapp.tools.BookResult;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.entities.ReservationOffer;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Request offers, confirm a booking, book and start at once, price details. */
@RunWith(RobolectricTestRunner.class)
public class BookingJobsTest {

    /** The stand-in server's state of the classes that ran before is gone. */
    @BeforeClass
    public static void freshServer() throws Exception {
        // Runs once before the first test of the class.
        AppTestSupport.freshServer();
    }

    /**
     * Positions of map elements. markerAt matches within 1e-6 degrees, so these must equal the
     * server's coordinates to that precision.
     */
    private static final LatLng ALEXANDERPLATZ = new LatLng(52.5219, 13.4132);
    private static final LatLng KREUZBERG = new LatLng(52.4986, 13.4033);
    private static final LatLng SMART = new LatLng(53.5530, 9.9920);

    /**
     * Every activity the current test launched through keep or open; tearDown pauses all of them.
     */
    private final List<Activity> opened = new ArrayList<>();

    /** Each test is a fresh app process: its screens pause (their reload timers stop) and the library singletons go. */
    @After
    public void tearDown() throws Exception {
        // Pausing each opened screen before endApp clears the singletons stops their timers, which
        // would otherwise reach into the next test.
        for (Activity activity : opened) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        }
        AppTestSupport.endApp();
    }

    /**
     * Three cases on the same map: a position with several offers opens the choice list, one with
     * a single offer opens the booking directly, and a period that is too long only lists check
     * results.
     */
    @Test
    public void severalOffersOpenChoiceOneOpensBookingRefusedShowChecks() throws Exception {
        MainActivity main = keep(AppTestSupport.mainScreen("anna", "anna123"));
        // Days 20 to 20 make one half hour from 10:00 to 10:30 with no planned distance.
        MapFragment map = period(main, 20, 20, null);

        book(map, ALEXANDERPLATZ);
        Intent choice = waitForStarted(main, LocationActivity.class);
        List<ReservationOffer> offers = (List<ReservationOffer>) choice.getSerializableExtra("offers");
        // The server's seed data has three offers at this position for this period.
        assertEquals(3, offers.size());
        BookActivity book = chooseOffer(open(LocationActivity.class, choice), offers, "Ford Transit");
        // The title shows the item name followed by a second value in parentheses.
        assertEquals("Ford Transit (B-DM 103)", text(book, R.id.book_textView_title));

        book(map, KREUZBERG);
        // A single offer skips the choice screen and arrives as the "reservationOffer" extra.
        Intent single = waitForStarted(main, BookActivity.class);
        assertEquals("Fiat 500", ((ReservationOffer) single.getSerializableExtra("reservationOffer")).getItem().getName());

        // four days are more than the provider allows: every offer fails and its checks are listed
        period(main, 20, 24, null);
        // Robolectric hands out the newest started intent first, so the screens' permission requests can be left over
        AppTestSupport.drain(main);
        // Any intent still queued now could only come from this booking, since drain emptied the
        // queue first.
        book(map, ALEXANDERPLATZ);
        // Failed checks are shown on the main screen itself; no other screen opens, which the next
        // assertion checks.
        waitFor("check results", () -> shown(main, main.getString(R.string.durationmaximum)));
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    /**
     * Fills the extra booking fields, takes an insurance that changes the price, and gets through
     * both confirmation dialogs; the new reservation keeps the chosen driver and shows up in the
     * list and the details.
     */
    @Test
    public void confirmBookingWithDriverInsuranceFieldsAndCallCentreComment() throws Exception {
        MainActivity main = keep(AppTestSupport.mainScreen("anna", "anna123"));
        // The planned 10 km count in the price checked below.
        MapFragment map = period(main, 21, 21, 10);
        book(map, ALEXANDERPLATZ);
        Intent choice = waitForStarted(main, LocationActivity.class);
        BookActivity book = chooseOffer(open(LocationActivity.class, choice),
                (List<ReservationOffer>) choice.getSerializableExtra("offers"), "Ford Transit");
        View form = book.findViewById(R.id.book_additional_fields);
        // The extra fields load after the booking screen, so the test waits until the first
        // spinner, the driver choice, exists.
        waitFor("fields", () -> find(form, Spinner.class, null) != null);
        // The uninsured price is kept so the wait below can see it change.
        String price = text(book, R.id.book_textView_price_value);

        Spinner drivers = find(form, Spinner.class, null);
        // Index 1 picks the second driver, which the reservation later carries as "d2".
        drivers.setSelection(1);
        // insurance: a new offer and a new price, still for the planned 10 km: half an hour of a van (4.50),
        // 10 km (3.50), the fee (2.00) and the insurance (1.25)
        find(form, CheckBox.class, book.getString(R.string.insurance_value)).performClick();
        // The price parts in the comment above add up to 4.50 + 3.50 + 2.00 + 1.25 = 11.25.
        waitFor("insured price", () -> !text(book, R.id.book_textView_price_value).equals(price));
        assertTrue(text(book, R.id.book_textView_price_value), text(book, R.id.book_textView_price_value).startsWith("11.25 €"));
        find(form, EditText.class, "Passengers").setText("2");
        ((EditText) form.findViewById("Cost centre".hashCode())).setText("AB-123");
        // the keyboards the fields ask for: numbers for the fuel, text for the cost centre and the destination
        EditText fuel = find(form, EditText.class, "Planned fuel (l)");
        // Only the class bits are compared, so flags such as signed or decimal do not matter.
        assertEquals(InputType.TYPE_CLASS_NUMBER, fuel.getInputType() & InputType.TYPE_MASK_CLASS);
        // Fields without a matching text or hint are found by an id equal to their label's
        // hashCode.
        for (String label : new String[]{"Cost centre", book.getString(R.string.destination_desc)}) {
            assertEquals(label, InputType.TYPE_CLASS_TEXT,
                    ((EditText) form.findViewById(label.hashCode())).getInputType() & InputType.TYPE_MASK_CLASS);
        }
        // the fuel left empty: the booking goes without it
        fuel.setText("");

        // Booking goes through two dialogs here: the confirmation, then the call-centre comment
        // asked for this item.
        book.findViewById(R.id.book_button_book).performClick();
        press(dialog(book.getString(R.string.book_book_confirm_dialog_title)), DialogInterface.BUTTON_POSITIVE);
        Dialog callCentre = dialog(book.getString(R.string.itemNormallyNotAllowedForCustomer));
        // The comment field is the dialog's only EditText, so a null label finds it.
        find(callCentre.getWindow().getDecorView(), EditText.class, null).setText("Van for the move");
        press(callCentre, DialogInterface.BUTTON_POSITIVE);

        Intent result = waitForStarted(book, MainActivity.class);
        Reservation made = ((BookResult) result.getSerializableExtra("bookResult")).getReservation();
        // The driver picked in the spinner ends up in the reservation.
        assertEquals("d2", made.getDriver().getId());
        MainActivity after = open(MainActivity.class, result);
        // The main screen opens the new reservation's details by itself.
        ReservationDetailActivity detail = open(ReservationDetailActivity.class,
                waitForStarted(after, ReservationDetailActivity.class));
        assertTrue(shown(detail, "Ford Transit"));
        // The list fills after the screen opens; its adapter may still be null, which contains
        // treats as not found.
        waitFor("in my reservations", () -> {
            StickyListHeadersListView list = after.findViewById(R.id.my_reservations_listView);
            return list != null && contains((MyReservationsAdapter) list.getAdapter(), made.getId());
        });
    }

    /**
     * Invalid field values block the booking and list one error each; once they are fixed, the
     * call-centre dialog refuses an empty comment and stays open until cancelled.
     */
    @Test
    public void bookingFieldChecksStopTheBookingAndCallCentreNeedsAComment() throws Exception {
        MainActivity main = keep(AppTestSupport.mainScreen("anna", "anna123"));
        MapFragment map = period(main, 22, 22, null);
        book(map, ALEXANDERPLATZ);
        Intent choice = waitForStarted(main, LocationActivity.class);
        BookActivity book = chooseOffer(open(LocationActivity.class, choice),
                (List<ReservationOffer>) choice.getSerializableExtra("offers"), "Ford Transit");
        View form = book.findViewById(R.id.book_additional_fields);
        waitFor("fields", () -> find(form, Spinner.class, null) != null);

        // With rideshare ticked and no destination, the destination error appears; 12 passengers
        // and "ab123" break the other two rules.
        find(form, CheckBox.class, book.getString(R.string.rideshare_value)).performClick();
        find(form, EditText.class, "Passengers").setText("12");
        ((EditText) form.findViewById("Cost centre".hashCode())).setText("ab123");
        book.findViewById(R.id.book_button_book).performClick();
        press(dialog(book.getString(R.string.book_book_confirm_dialog_title)), DialogInterface.BUTTON_POSITIVE);
        for (String error : new String[]{book.getString(R.string.destination_error), "Passengers: 1 to 9",
                "Cost centre: two letters, a dash, three digits"}) {
            // Each error is shown as a line starting with "- ".
            assertTrue(error, shown(book, "- " + error));
        }

        ((EditText) form.findViewById(book.getString(R.string.destination_desc).hashCode())).setText("Potsdam");
        find(form, EditText.class, "Passengers").setText("3");
        ((EditText) form.findViewById("Cost centre".hashCode())).setText("AB-123");
        book.findViewById(R.id.book_button_book).performClick();
        press(dialog(book.getString(R.string.book_book_confirm_dialog_title)), DialogInterface.BUTTON_POSITIVE);
        Dialog callCentre = dialog(book.getString(R.string.itemNormallyNotAllowedForCustomer));
        press(callCentre, DialogInterface.BUTTON_POSITIVE);
        // OK with an empty comment only raises a toast and leaves the dialog showing.
        assertEquals(book.getString(R.string.book_callcenter_error_message), ShadowToast.getTextOfLatestToast());
        assertTrue(callCentre.isShowing());
        press(callCentre, DialogInterface.BUTTON_NEGATIVE);
        // Cancelling the dialog leaves the booking screen open.
        assertFalse(book.isFinishing());
    }

    /**
     * Book and start at once on provider "city": declining the start leaves the screen, a refresh
     * shows the price and its estimate, and accepting opens the reservation straight into
     * starting.
     */
    @Test
    public void bookAndStartAtOnceAsksAboutDistanceThenOpens() throws Exception {
        // Provider "city" shows an update notice twice on the way in, which cityMainScreen
        // declines.
        MainActivity main = cityMainScreen();
        // The position is set before the map loads.
        AppTestSupport.placeDevice(new LatLng(53.5600, 9.9920));
        MapFragment map = loadedMap(main);
        book(map, SMART);
        BookActivity book = open(BookActivity.class, waitForStarted(main, BookActivity.class));
        // Set again because the booking screen only receives positions it is listening for when
        // they arrive.
        AppTestSupport.placeDevice(new LatLng(53.5600, 9.9920)); // about 780 m from the car, now that the screen listens
        waitFor("position", () -> book.getCurrentLocation() != null);

        // "No" to starting at once: the next pull only refreshes, it asks no more
        String startNow = book.getString(R.string.book_start_directly_confirm_dialog_title);
        book.findViewById(R.id.book_button_start_direct).performClick();
        press(dialog(startNow), DialogInterface.BUTTON_NEGATIVE);
        // The price row stays hidden until the first refresh.
        assertEquals(View.GONE, book.findViewById(R.id.book_layout_price).getVisibility());
        // a server before 2.25: a pull refreshes offer and cost estimate, whose total the price row shows
        book.onRefresh();
        waitFor("price", () -> book.findViewById(R.id.book_layout_price).getVisibility() == View.VISIBLE);
        // After "No" the refresh does not ask the start question again.
        assertEquals(null, showing(startNow));
        book.findViewById(R.id.book_layout_price).performClick();
        // Tapping the price row opens the estimate dialog under the tag "estimate".
        waitFor("estimate", () -> dialog(book, "estimate") instanceof EstimateDialogFragment);
        dialog(book, "estimate").dismiss();

        book.findViewById(R.id.book_button_start_direct).performClick();
        press(dialog(startNow), DialogInterface.BUTTON_POSITIVE);
        String tooFar = book.getString(R.string.distance_check_position_known_too_far_away_question_title_standalone);
        // The position is known but too far from the car; "Yes" books anyway.
        press(dialog(tooFar), DialogInterface.BUTTON_POSITIVE);

        Intent result = waitForStarted(book, MainActivity.class);
        // The result tells the main screen to open the reservation for starting directly.
        assertTrue(((BookResult) result.getSerializableExtra("bookResult")).isOpenDirectly());
        MainActivity after = open(MainActivity.class, result);
        Intent details = waitForStarted(after, ReservationDetailActivity.class);
        assertTrue(details.getBooleanExtra(ReservationDetailActivity.EXTRA_START_DIRECT, false));
        ReservationDetailActivity detail = open(ReservationDetailActivity.class, details);
        // The detail screen may ask the distance question again; if it does, the test answers it,
        // and otherwise showing gives null.
        if (showing(tooFar) != null) {
            press(showing(tooFar), DialogInterface.BUTTON_POSITIVE);
        }
        // The test ends once the detail screen asks for the start screen.
        waitForStarted(detail, StartEndReservationActivity.class);
    }

    /**
     * The price details show the total with tax and, after the switch, the amounts without 19 %
     * tax.
     */
    @Test
    public void priceDetailsSwitchBetweenAfterAndBeforeTax() throws Exception {
        MainActivity main = keep(AppTestSupport.mainScreen("anna", "anna123"));
        MapFragment map = period(main, 23, 23, null);
        book(map, KREUZBERG);
        BookActivity book = open(BookActivity.class, waitForStarted(main, BookActivity.class));
        // The price text ends with a superscript one.
        assertTrue(text(book, R.id.book_textView_price_value).endsWith("\u00B9"));

        book.findViewById(R.id.book_layout_price).performClick();
        waitFor("price details", () -> dialog(book, "priceinfo") instanceof PriceInfoDialogFragment);
        View details = dialog(book, "priceinfo").getDialog().getWindow().getDecorView();
        // half an hour of a compact car (2.50) and the fee (1.00), 19 % tax included
        assertEquals("3.50 €", text(details, R.id.price_info_total_value));
        assertEquals("1.00 €", text(details, R.id.price_info_fees_value));
        ((SwitchCompat) details.findViewById(R.id.price_info_switch_after_tax)).performClick();
        // Without tax: 3.50 / 1.19 = 2.941 gives 2.94, and 2.50 / 1.19 = 2.101 gives 2.10.
        assertEquals("2.94 €", text(details, R.id.price_info_total_value));
        assertEquals("2.10 €", text(details, R.id.price_info_time_value));
    }

    // ---- steps as a user takes them

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // Launches the activity and records it so tearDown pauses it.
        return keep(AppTestSupport.launch(type, intent));
    }

    private <T extends Activity> T keep(T activity) {
        opened.add(activity);
        return activity;
    }

    /**
     * Waits until the map exists and shows at least one marker, so markerAt has something to
     * match.
     */
    private static MapFragment loadedMap(MainActivity main) throws InterruptedException {
        // The map lives in the framework fragment manager, not the support one.
        MapFragment map = (MapFragment) main.getFragmentManager().findFragmentById(R.id.main_content_frame);
        waitFor("map elements", () -> map.getGoogleMap() != null && !map.getGoogleMap().getMarkers().isEmpty());
        return map;
    }

    /** Opens the period screen and hands its answer to the map: these days from today, 10:00 to 10:30; waits for the reload. */
    private static MapFragment period(MainActivity main, int startDays, int endDays, Integer km) throws Exception {
        MapFragment map = loadedMap(main);
        // The reload replaces the markers, so a new Marker object at the same place shows that it
        // has happened.
        Marker before = markerAt(map, ALEXANDERPLATZ);
        map.getView().findViewById(R.id.map_layout_times).performClick();
        Intent params = waitForStarted(main, BookingParametersActivity.class);
        // Starts from the beginning of today at 10:00; startDays 20 and endDays 20 give 10:00 to
        // 10:30 twenty days from now.
        DateTime start = DateTime.now().withTimeAtStartOfDay().plusHours(10);
        Intent answer = new Intent(params).putExtra(BookingParametersActivity.EXTRA_DATE_START, start.plusDays(startDays).toDate())
                .putExtra(BookingParametersActivity.EXTRA_DATE_END, start.plusDays(endDays).plusMinutes(30).toDate());
        // Without km the extra is left out of the answer.
        if (km != null) {
            answer.putExtra(BookingParametersActivity.EXTRA_KM, km.intValue());
        }
        // Delivers the answer as if the period screen had finished with RESULT_OK and these
        // extras.
        shadowOf(main).receiveResult(params, Activity.RESULT_OK, answer);
        // Only the Alexanderplatz marker is watched, so every test calling period needs an element
        // there.
        waitFor("reload", () -> markerAt(map, ALEXANDERPLATZ) != null && markerAt(map, ALEXANDERPLATZ) != before);
        return map;
    }

    /** Taps the element's marker, then the book button of its info window. */
    private static void book(MapFragment map, LatLng position) {
        // Idling the main looper lets the info window appear before its book button is clicked.
        map.getGoogleMap().clickMarker(markerAt(map, position));
        shadowOf(Looper.getMainLooper()).idle();
        map.getView().findViewById(R.id.map_info_window_fab).performClick();
    }

    private BookActivity chooseOffer(LocationActivity location, List<ReservationOffer> offers, String name)
            throws Exception {
        ListView list = location.findViewById(R.id.location_listView_offers);
        // Clicks every row whose item name matches, using its position also as the row id.
        for (int i = 0; i < offers.size(); i++) {
            if (offers.get(i).getItem().getName().equals(name)) {
                list.performItemClick(null, i, i);
            }
        }
        return open(BookActivity.class, waitForStarted(location, BookActivity.class));
    }

    /**
     * Same path as AppTestSupport.mainScreen, but with provider "city", with the update notice
     * declined after the provider choice and after the login, and with every screen kept for
     * tearDown.
     */
    private MainActivity cityMainScreen() throws Exception {
        AppTestSupport.startServer();
        StartActivity start = open(StartActivity.class, new Intent());
        ProviderSelectionActivity providers = open(ProviderSelectionActivity.class,
                waitForStarted(start, ProviderSelectionActivity.class));
        EditText code = providers.findViewById(R.id.provider_selection_editText_shortcut);
        code.setText("city");
        code.onEditorAction(EditorInfo.IME_ACTION_GO);
        // The notice appears before the login screen starts, and again after logging in.
        ignoreUpdate();
        LoginActivity login = open(LoginActivity.class, waitForStarted(providers, LoginActivity.class));
        ((EditText) login.findViewById(R.id.login_editText_username)).setText("anna");
        EditText password = login.findViewById(R.id.login_editText_password);
        password.setText("anna123");
        password.onEditorAction(EditorInfo.IME_ACTION_GO);
        ignoreUpdate();
        return open(MainActivity.class, waitForStarted(login, MainActivity.class));
    }

    private static void ignoreUpdate() throws Exception {
        String notice = RuntimeEnvironment.getApplication().getString(R.string.info_dialog_message_app_update_available_android);
        // The negative button declines the update.
        press(dialog(notice), DialogInterface.BUTTON_NEGATIVE);
    }

    // ---- reading the screen

    private static Marker markerAt(MapFragment map, LatLng position) {
        // Returns the first marker within 1e-6 degrees on both axes, or null when none is.
        for (Marker marker : map.getGoogleMap().getMarkers()) {
            if (Math.abs(marker.getPosition().latitude - position.latitude) < 1e-6
                    && Math.abs(marker.getPosition().longitude - position.longitude) < 1e-6) {
                return marker;
            }
        }
        return null;
    }

    /** The dialog on screen that shows the text, or null. */
    private static Dialog showing(String text) {
        // ShadowDialog lists dialogs that were ever shown, so isShowing filters out the dismissed
        // ones.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && allText(d.getWindow().getDecorView()).contains(text)) {
                return d;
            }
        }
        return null;
    }

    private static Dialog dialog(String text) throws Exception {
        waitFor("dialog " + text, () -> showing(text) != null);
        // Looked up again because the waiting lambda does not keep its result.
        return showing(text);
    }

    /**
     * Handles both the support and the framework AlertDialog, then idles the main looper so the
     * work the click posts runs before the test goes on.
     */
    private static void press(Dialog dialog, int button) {
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(button)
                : ((android.app.AlertDialog) dialog).getButton(button)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static DialogFragment dialog(AppCompatActivity activity, String tag) {
        // Null when no fragment has that tag yet.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static boolean contains(MyReservationsAdapter adapter, int id) {
        // A null adapter counts as not containing the id.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (((Reservation) adapter.getItem(i)).getId() == id) {
                return true;
            }
        }
        return false;
    }

    private static String text(Object parent, int id) {
        // The parent is either an Activity or a View; the view found must be a TextView.
        View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /** The first view of the type whose text or hint is the label (any, for null), depth first. */
    private static <T extends View> T find(View view, Class<T> type, String label) {
        // A null label matches any view of the type; otherwise the view must be a TextView whose
        // text or hint equals the label, because && binds before ||.
        if (type.isInstance(view) && (label == null || view instanceof TextView
                && (label.equals(((TextView) view).getText().toString())
                || ((TextView) view).getHint() != null && label.equals(((TextView) view).getHint().toString())))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, label);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when no view in the subtree matches.
        return null;
    }
}
