/*
 * Robolectric tests drive the app end to end, with AppTestSupport launching the screens and the
 * tests tapping views, drawer entries, map markers and dialog buttons. Each test then checks what
 * the app shows or which intents for other apps it starts. The class hook resets the server once,
 * setUp starts it before each test and tearDown ends the app after each, so tests share no app
 * state. The helpers build on each other: login and main walk from the start screen to the main
 * screen with parcelled intents, and fragment and map wait for resumed fragments and drawn
 * markers. Started, shows, dialog and press read results back after idling the main looper, and an
 * implicit intent resolves only once install has registered a handler.
 */
package com.zendavio.basebookingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.zendavio.basebookingapp.activities.LocationActivity;
import com.zendavio.basebookingapp.activities.LoginActivity;
import com.zendavio.basebookingapp.activities.MainActivity;
import com.zendavio.basebookingapp.activities.MapLayoutSettingActivity;
import com.zendavio.basebookingapp.activities.ProviderSelectionActivity;
import com.zendavio.basebookingapp.activities.StartActivity;
import com.zendavio.basebookingapp.activities.WebViewActivity;
import com.zendavio.basebookingapp.application.MyApplication;
import com.zendavio.basebookingapp.fragments.ContactFragment;
import com.zendavio.basebookingapp.fragments.ImageDialogFragment;
import com.zendavio.basebookingapp.fragments.LibrariesFragment;
import com.zendavio.basebookingapp.fragments.MapFragment;
import com.zendavio.basebookingapp.fragments.PrivacyFragment;
import com.zendavio.basebookingapp.fragments.WebViewFragment;
import com.zendavio.basebookingapp.tools.CacheAdapter;

import java.util.List;
import java.util.Map;

import org.jboss.aerogear.android.unifiedpush.RegistrarManager;
import org.jboss.aerogear.android.unifiedpush.fcm.AeroGearFCMPushRegistrar;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Navigation, map layers, contact, privacy, licences, extra content, update check, push, images. */
@RunWith(RobolectricTestRunner.class)
public class ExtrasJobsTest {

    /** The stand-in server's state of the classes that ran before is gone. */
    @BeforeClass
    public static void freshServer() throws Exception {
        AppTestSupport.freshServer();
    }

    /**
     * Base that the expected page, web-link and blog URLs are built on; paths such as "privacy"
     * are appended directly, so it must end in a slash.
     */
    private static final String WEB = "http://localhost:18080/web/";

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test logs in against a running server; tearDown then
        // ends the app, so every test starts a fresh process.
        AppTestSupport.startServer();
    }

    /** Each test is a fresh app process: its screens pause (timers stop) and the library singletons go. */
    @After
    public void tearDown() throws Exception {
        AppTestSupport.endApp();
    }

    // ---- helpers

    /** Makes an app that handles the action for the URI scheme known to the package manager. */
    private static void install(String action, String scheme) {
        // The class name is derived from the scheme with dots turned into underscores, so
        // "google.navigation" gives "other.app.google_navigation"; each scheme gets its own
        // component, and installing the same scheme twice adds no second activity.
        ComponentName app = new ComponentName("other.app", "other.app." + scheme.replace('.', '_'));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents sent through startActivity carry CATEGORY_DEFAULT, so without this
        // category the filter would never match them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /** The started activity's intent as another process receives it: through a Parcel. */
    private static Intent parcelled(Intent intent) {
        // A Parcel round trip keeps only what the intent really serializes, so the receiving
        // activity cannot lean on live object references held in the extras.
        android.os.Parcel parcel = android.os.Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds to the start before reading; otherwise createFromParcel would read past the
        // written data.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Extras are unmarshalled lazily when first read, and this class loader lets parcelable
        // app classes among them be found.
        copy.setExtrasClassLoader(ExtrasJobsTest.class.getClassLoader());
        return copy;
    }

    /** The login screen of the provider, as AppTestSupport.openLogin, with the intents parcelled. */
    private static LoginActivity login(String shortcut, boolean updateOffered) throws Exception {
        // Follows the real start-up path: the start screen hands over to provider selection, and
        // the intent it starts is launched as the next activity.
        StartActivity start = AppTestSupport.launch(StartActivity.class, new Intent());
        ProviderSelectionActivity providers = AppTestSupport.launch(ProviderSelectionActivity.class,
                AppTestSupport.waitForStarted(start, ProviderSelectionActivity.class));
        EditText code = providers.findViewById(R.id.provider_selection_editText_shortcut);
        code.setText(shortcut);
        // The Go action submits the shortcut as the soft keyboard would.
        code.onEditorAction(EditorInfo.IME_ACTION_GO);
        if (updateOffered) {
            // A provider that reports a newer app version shows the update dialog first; its
            // negative button declines it so the flow can go on to the login screen.
            press(dialog(providers.getString(R.string.info_dialog_message_app_update_available_android)),
                    DialogInterface.BUTTON_NEGATIVE);
        }
        // Only the provider-to-login hand-over is parcelled; the earlier start-to-selection intent
        // is launched as recorded.
        return AppTestSupport.launch(LoginActivity.class,
                parcelled(AppTestSupport.waitForStarted(providers, LoginActivity.class)));
    }

    /** Logs in; the soft rejection is not asked again for the configuration handed on by the intent. */
    private static MainActivity main(LoginActivity login, String user, String password) throws Exception {
        ((EditText) login.findViewById(R.id.login_editText_username)).setText(user);
        EditText passwordView = login.findViewById(R.id.login_editText_password);
        passwordView.setText(password);
        // Go on the password field submits the login; the main screen's intent is parcelled like
        // the login one, so its configuration arrives only through serialized extras.
        passwordView.onEditorAction(EditorInfo.IME_ACTION_GO);
        return AppTestSupport.launch(MainActivity.class, parcelled(AppTestSupport.waitForStarted(login, MainActivity.class)));
    }

    /** A tap on the drawer entry. */
    private static void drawer(MainActivity main, int itemId) throws Exception {
        NavigationView nav = main.findViewById(R.id.nav_view);
        // performIdentifierAction is true only when the menu holds the item and handled it, so a
        // missing drawer entry fails here.
        assertTrue(nav.getMenu().performIdentifierAction(itemId, 0));
        AppTestSupport.waitFor("drawer closed", () -> true);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T fragment(Activity activity, Class<T> type) throws Exception {
        // One-element array, because the lambda cannot assign a local variable but can fill an
        // array slot.
        Object[] found = new Object[1];
        AppTestSupport.waitFor(type.getSimpleName(), () -> {
            for (Fragment f : activity.getFragmentManager().getFragments()) {
                // Only a resumed fragment counts, so one that is still being added or has been
                // paused is skipped; when several match, the last in the manager's list is kept.
                if (type.isInstance(f) && f.isResumed()) {
                    found[0] = f;
                }
            }
            return found[0] != null;
        });
        // The unchecked cast holds because the object passed type.isInstance.
        return (T) found[0];
    }

    private static MapFragment map(MainActivity main) throws Exception {
        MapFragment map = fragment(main, MapFragment.class);
        // Waits for both the map and at least one drawn marker, so callers can start clicking
        // markers at once.
        AppTestSupport.waitFor("map markers", () -> map.getGoogleMap() != null
                && !map.getGoogleMap().getMarkers().isEmpty());
        return map;
    }

    /** The last intent for another app (a permission request aside) started since the previous call, or null. */
    private static Intent started(Activity activity) {
        // Idling first runs posted work, so a startActivity that a click queued is already
        // recorded.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent last = null;
        // Drains the whole queue of started activities; calling it once before an action, as the
        // tests do without checking the result, clears earlier intents.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // Intents with a component are the app's own screens and are skipped, so only intents
            // meant for other apps are returned.
            if (next.getComponent() == null && !next.getAction().endsWith("REQUEST_PERMISSIONS")) {
                last = next;
            }
        }
        return last;
    }

    /** Whether a shown view of the activity's window holds the text (snackbars included). */
    private static boolean shows(View view, String text) {
        // An invisible view hides its whole subtree, so text below a gone or invisible parent
        // never counts.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        // A substring match: "Plain text" is also found inside a longer message that holds it.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void waitShown(Activity activity, String text) throws Exception {
        // Searches from the decor view, so snackbars attached to the window are found, but
        // dialogs, which have their own windows, are not.
        AppTestSupport.waitFor("\"" + text + "\" shown", () -> shows(activity.getWindow().getDecorView(), text));
    }

    /** Waits for a showing dialog with the text and returns it. */
    private static Dialog dialog(String text) throws Exception {
        Dialog[] found = new Dialog[1];
        AppTestSupport.waitFor("dialog \"" + text + "\"", () -> {
            // getShownDialogs also lists dialogs that were shown before and dismissed, so
            // isShowing filters them out; the last match in the list is returned.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && shows(d.getWindow().getDecorView(), text)) {
                    found[0] = d;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static void press(Dialog dialog, int which) {
        // Either a support-library or a framework AlertDialog is accepted; any other Dialog type
        // fails the cast with a ClassCastException.
        View button = dialog instanceof android.support.v7.app.AlertDialog
                ? ((android.support.v7.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        // Runs the work the click posted, such as dismissing the dialog and starting the next
        // screen, before the caller checks results.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Clicks markers until one opens the info window with the view id; returns that marker. */
    private static Marker select(MapFragment map, MainActivity main, int infoWindowId, String position) throws Exception {
        GoogleMap googleMap = map.getGoogleMap();
        // A tap that changes the marker list restarts the scan over the new markers, so up to four
        // zoom steps into clusters can come before the tap that opens the window in the fifth
        // round.
        for (int round = 0; round < 5; round++) {
            List<Marker> markers = googleMap.getMarkers();
            for (Marker marker : markers) {
                // The position is matched as a substring of LatLng.toString(), so "52.5219" picks
                // markers at that latitude; null tries each marker in turn.
                if (position == null || marker.getPosition().toString().contains(position)) {
                    googleMap.clickMarker(marker);
                    shadowOf(android.os.Looper.getMainLooper()).idle();
                    // Station markers and layer points open different info-window views, so the
                    // wanted view id tells the two kinds apart.
                    if (main.findViewById(infoWindowId).getVisibility() == View.VISIBLE) {
                        return marker;
                    }
                    // List equality compares the markers element by element; any change means the
                    // map redrew after zooming.
                    if (!googleMap.getMarkers().equals(markers)) {
                        break; // a cluster was tapped: the map zoomed in and drew its markers anew
                    }
                }
            }
        }
        throw new AssertionError("no marker opens " + main.getResources().getResourceEntryName(infoWindowId));
    }

    // ---- directions

    @Test
    public void directionsToStationGoToMapsAppOrSayThereIsNone() throws Exception {
        MainActivity main = AppTestSupport.mainScreen("anna", "anna123");
        MapFragment map = map(main);
        Marker station = select(map, main, R.id.map_info_window, null);

        // Clears intents from earlier steps, so the null check below sees only what this tap
        // starts.
        started(main);
        main.findViewById(R.id.map_info_window_layout_distance).performClick();
        // Confirming asks the app for directions; with no app for the navigation scheme it shows a
        // message and starts nothing.
        press(dialog(main.getString(R.string.map_start_navigation_question)), DialogInterface.BUTTON_POSITIVE);
        waitShown(main, "No app found to handle directions");
        assertNull(started(main));

        // Once a handler for the scheme is registered, the same tap starts the view intent.
        install(Intent.ACTION_VIEW, "google.navigation");
        main.findViewById(R.id.map_info_window_layout_distance).performClick();
        press(dialog(main.getString(R.string.map_start_navigation_question)), DialogInterface.BUTTON_POSITIVE);
        Intent directions = started(main);
        // The expected URI joins the station's latitude and longitude with a comma and asks for
        // walking mode, so a station at 52.52, 13.41 gives
        // "google.navigation:q=52.52,13.41&mode=w".
        assertEquals("google.navigation:q=" + station.getPosition().latitude + ","
                + station.getPosition().longitude + "&mode=w", directions.getDataString());
    }

    // ---- map type, traffic and layers

    @Test
    public void mapLayoutSetsTypeTrafficAndShowsLayerPointsWithInfoWindow() throws Exception {
        // Placed before login, so the distances shown in the info windows are measured from this
        // point.
        AppTestSupport.placeDevice(new LatLng(52.5228, 13.411)); // about 30 m north of the charging point
        MainActivity main = AppTestSupport.mainScreen("anna", "anna123");
        MapFragment map = map(main);
        // Marker count before the layer is turned on; a larger count later shows that the layer
        // points were added.
        int markers = map.getGoogleMap().getMarkers().size();

        started(main);
        main.findViewById(R.id.map_imageView_layers).performClick();
        // The layers icon must start the settings screen; the request intent is kept so the result
        // can be handed back for it later.
        Intent request = AppTestSupport.waitForStarted(main, MapLayoutSettingActivity.class);
        MapLayoutSettingActivity settings = AppTestSupport.launch(MapLayoutSettingActivity.class, request);
        LinearLayout layers = settings.findViewById(R.id.map_layout_map_layers_list);
        // The charging-station layer is expected as the first checkbox of the list and unchecked
        // by default.
        CheckBox charging = (CheckBox) layers.getChildAt(0);
        assertEquals(settings.getString(R.string.layer_charging_stations), charging.getText().toString());
        assertFalse(charging.isChecked());
        charging.performClick();
        settings.findViewById(R.id.map_layout_radioButton_satellite).performClick();
        settings.findViewById(R.id.map_layout_checkBox_traffic).performClick();
        ViewGroup screen = (ViewGroup) ((ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0);
        // The confirm control is taken as the last child of the content root, so reordering that
        // layout breaks this lookup.
        screen.getChildAt(screen.getChildCount() - 1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

        // Hands the settings result to the main screen's onActivityResult for the kept request, as
        // if the settings screen had finished.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        GoogleMap googleMap = map.getGoogleMap();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, googleMap.getMapType());
        assertTrue(googleMap.isTrafficEnabled());
        // Layer points load after the result arrives, so the test waits until the marker count has
        // grown.
        AppTestSupport.waitFor("layer points", () -> googleMap.getMarkers().size() > markers);

        // Picks the layer point by its latitude; its info window is the layer view, not the
        // station one.
        select(map, main, R.id.map_layer_info_window, "52.5225");
        assertEquals("Charging point Alexanderplatz",
                ((TextView) main.findViewById(R.id.map_layer_info_window_textView_title)).getText().toString());
        assertEquals("2 x 22 kW",
                ((TextView) main.findViewById(R.id.map_layer_info_window_textView_desc)).getText().toString());
        // Distance is shown as whole metres followed by " m"; the device was placed about 30 m
        // away, so the value stays in metres.
        assertTrue(((TextView) main.findViewById(R.id.map_layer_info_window_textView_distance)).getText().toString()
                .matches("\\d+ m"));
        install(Intent.ACTION_VIEW, "google.navigation"); // directions to a point of interest
        started(main);
        main.findViewById(R.id.map_layer_info_window_fab).performClick();
        // Only the start is fixed: the layer point's coordinates lead the query and whatever
        // follows the ampersand is left open.
        assertTrue(started(main).getDataString().startsWith("google.navigation:q=52.5225,13.411&"));
    }

    // ---- contact

    @Test
    public void contactShowsProviderInformationAndOpensItsApps() throws Exception {
        // The "demo" provider offers no update, and the parcelled login path checks that its
        // contact data survives serialization.
        MainActivity main = main(login("demo", false), "anna", "anna123");
        drawer(main, MainActivity.CONTACT_ID);
        View contact = fragment(main, ContactFragment.class).getView();
        started(main);

        assertEquals("Alexanderplatz 1\n10178 Berlin", ((TextView) contact.findViewById(
                R.id.contact_textView_company_address)).getText().toString());
        assertEquals("Demo hotline", ((TextView) contact.findViewById(
                R.id.contact_textView_company_name)).getText().toString());
        contact.findViewById(R.id.contact_layout_mail).performClick();
        Intent mail = started(main);
        // Decoded because the mail address may be percent-encoded in the data string.
        assertEquals("mailto:service@demo.example", Uri.decode(mail.getDataString()));
        assertEquals(main.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        install(Intent.ACTION_VIEW, "geo");
        contact.findViewById(R.id.contact_layout_address).performClick();
        // In the geo query the address's spaces become plus signs and its line break becomes %0A.
        assertEquals("geo:0,0?q=Alexanderplatz+1%0A10178+Berlin", started(main).getDataString());
        contact.findViewById(R.id.contact_layout_web).performClick();
        // The web and rating links are checked without an installed handler, as started records
        // the intent either way.
        assertEquals(WEB + "demo", started(main).getDataString());
        contact.findViewById(R.id.contact_layout_rate).performClick();
        assertEquals("market://details?id=" + main.getPackageName(), started(main).getDataString());
        // the only social link is Instagram, whose name came through the parcelled intents
        assertEquals(View.GONE, contact.findViewById(R.id.contact_imageView_fb).getVisibility());
        contact.findViewById(R.id.contact_imageView_instagram).performClick();
        assertEquals("instagram://user?username=demomobility", started(main).getDataString());

        contact.findViewById(R.id.contact_layout_phone).performClick();
        // Without a dial handler the phone tap starts nothing; after install the same tap starts a
        // dial intent.
        assertNull("no dialer: nothing happens", started(main));
        install(Intent.ACTION_DIAL, "tel");
        contact.findViewById(R.id.contact_layout_phone).performClick();
        assertEquals(Intent.ACTION_DIAL, started(main).getAction());
    }

    // ---- privacy

    @Test
    public void privacyShowsPolicyPageAndAnalyticsSwitchIsKeptAndObeyed() throws Exception {
        MainActivity main = AppTestSupport.mainScreen("anna", "anna123");
        drawer(main, MainActivity.PRIVACY_ID);
        View privacy = fragment(main, PrivacyFragment.class).getView();
        WebView page = privacy.findViewById(R.id.privacy_webView);
        // The privacy web view loads the provider's policy page under the base URL.
        assertEquals(WEB + "privacy", shadowOf(page).getLastLoadedUrl());

        SwitchCompat analytics = privacy.findViewById(R.id.privacy_switch_enable_analytics);
        assertEquals(View.VISIBLE, analytics.getVisibility());
        // Analytics starts on; one click turns it off and stores the choice where CacheAdapter
        // reads it.
        assertTrue(analytics.isChecked());
        analytics.performClick();
        assertFalse(CacheAdapter.getUseAnalytics(main));

        // back on the map, selecting a marker sends no analytics hit any more
        List<Map<String, String>> before = ((MyApplication) main.getApplication()).getDefaultTracker("UA-12345-1").getHits();
        // A non-empty list shows that the app's default tracker recorded hits while analytics was
        // on.
        assertFalse("hits were sent while it was on", before.isEmpty());
        // Going back to the map through the reservation entry lets a marker selection, which would
        // record a hit, be tried with analytics off.
        drawer(main, MainActivity.NEW_RESERVATION_ID);
        select(map(main), main, R.id.map_info_window, null);
        assertEquals(before, ((MyApplication) main.getApplication()).getDefaultTracker("UA-12345-1").getHits());
        drawer(main, MainActivity.PRIVACY_ID);
        // The privacy fragment is looked up again after the drawer change, so the switch state
        // comes back from the stored choice.
        assertFalse("the choice is kept", ((SwitchCompat) fragment(main, PrivacyFragment.class).getView()
                .findViewById(R.id.privacy_switch_enable_analytics)).isChecked());
    }

    // ---- a provider without contact information and privacy URL, with a login link

    @Test
    public void providerWithoutContactInformationDialsCallCentreAndShowsAssetPrivacy() throws Exception {
        // The "city" provider offers an update, so login declines the update dialog first.
        LoginActivity login = login("city", true);

        // a login link to an internal page opens the web view screen
        login.findViewById(R.id.login_textView_first_additional_content).performClick();
        // A link to an internal page starts the web view screen with the link's title passed in
        // the "title" extra.
        Intent internal = AppTestSupport.waitForStarted(login, WebViewActivity.class);
        assertEquals("Help", internal.getStringExtra("title"));
        WebViewActivity web = AppTestSupport.launch(WebViewActivity.class, internal);
        assertEquals(WEB + "help", shadowOf((WebView) web.findViewById(R.id.web_view_activity_webView)).getLastLoadedUrl());

        MainActivity main = main(login, "anna", "anna123");

        NavigationView nav = main.findViewById(R.id.nav_view);
        // For this provider the contact entry carries the call-centre title instead of opening a
        // contact page.
        assertEquals(main.getString(R.string.menu_call_callcenter_title),
                nav.getMenu().findItem(MainActivity.CONTACT_ID).getTitle().toString());
        started(main);
        drawer(main, MainActivity.CONTACT_ID);
        // With no dial handler the entry starts nothing; after install the same entry dials the
        // number from the app's resources.
        assertNull("no dialer: nothing happens", started(main));
        install(Intent.ACTION_DIAL, "tel");
        drawer(main, MainActivity.CONTACT_ID);
        assertEquals("tel:" + main.getString(R.string.callcenter_number), started(main).getDataString());

        drawer(main, MainActivity.PRIVACY_ID);
        View privacy = fragment(main, PrivacyFragment.class).getView();
        assertEquals(View.GONE, privacy.findViewById(R.id.privacy_webView).getVisibility());
        assertEquals(View.GONE, privacy.findViewById(R.id.privacy_switch_enable_analytics).getVisibility());
        // With no privacy URL the web view and switch are hidden, and the text view holds a policy
        // text of more than 100 characters.
        assertTrue(((TextView) privacy.findViewById(R.id.privacy_textView)).getText().length() > 100);
    }

    // ---- licences

    @Test
    public void licencesListTheLibraries() throws Exception {
        MainActivity main = AppTestSupport.mainScreen("ben", "ben123");
        drawer(main, MainActivity.LICENSES_ID);
        ListView list = fragment(main, LibrariesFragment.class).getView().findViewById(R.id.libraries_listView);
        // The list holds more than ten entries, each row showing a library name in text1 and its
        // licence in text2.
        assertTrue(list.getAdapter().getCount() > 10);
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Android Support Library", ((TextView) first.findViewById(android.R.id.text1)).getText().toString());
        assertTrue(((TextView) first.findViewById(android.R.id.text2)).getText().toString().contains("Apache"));
    }

    // ---- extra content

    @Test
    public void extraContentOpensInternalPageUrlMailAndPhone() throws Exception {
        MainActivity main = AppTestSupport.mainScreen("ben", "ben123");
        // Extra-content entries have consecutive ids from this base: base is an internal page,
        // then mail, a web URL, a phone number and an entry with an empty value.
        int base = MainActivity.ADD_CONTENT_BASE_ID;

        drawer(main, base);
        WebViewFragment terms = fragment(main, WebViewFragment.class);
        assertEquals(WEB + "terms", shadowOf((WebView) terms.getView().findViewById(R.id.web_view_webView)).getLastLoadedUrl());
        // MIXED_CONTENT_NEVER_ALLOW makes the web view refuse plain-HTTP parts of a secure page.
        assertEquals("plain-HTTP content stays out of a secure page", android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW,
                ((WebView) terms.getView().findViewById(R.id.web_view_webView)).getSettings().getMixedContentMode());
        // Only the internal page stays checked in the drawer; the entries below start other apps
        // and, as the last assertion shows, leave the terms fragment resumed.
        assertTrue(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(base).isChecked());

        drawer(main, base + 1);
        Intent mail = started(main);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:service@demo.example", Uri.decode(mail.getDataString()));
        drawer(main, base + 2);
        assertEquals(WEB + "blog", started(main).getDataString());
        install(Intent.ACTION_DIAL, "tel");
        drawer(main, base + 3);
        // The phone value goes into the data string as given, spaces included.
        assertEquals("tel:+49 30 7654321", started(main).getDataString());
        drawer(main, base + 4);
        assertNull("an empty value is ignored", started(main));
        assertTrue(terms.isResumed());
    }

    // ---- update check

    @Test
    public void versionEntryOffersStoreAndLogoLongPressShowsBackendVersions() throws Exception {
        MainActivity main = AppTestSupport.mainScreen("ben", "ben123");
        NavigationView nav = main.findViewById(R.id.nav_view);
        // The version entry's title ends with the provider's name.
        assertTrue(nav.getMenu().findItem(MainActivity.VERSION_ID).getTitle().toString().endsWith("Demo Mobility"));

        drawer(main, MainActivity.VERSION_ID);
        // Confirming the update question opens the store listing for this package.
        press(dialog(main.getString(R.string.menu_search_for_update_message)), DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=" + main.getPackageName(), started(main).getDataString());

        // A long press on the drawer header logo shows the backend versions in one text.
        nav.getHeaderView(0).findViewById(R.id.main_imageView_logo).performLongClick();
        waitShown(main, "C: 2.25\nI: 1.4");
    }

    // ---- push messages

    @Test
    public void pushMessagesShowByPresentationTypeOrAsNotification() throws Exception {
        MainActivity main = AppTestSupport.mainScreen("ben", "ben123");
        Context context = main.getApplicationContext();
        // Logging in registers for push under an alias, which must equal this exact value.
        assertEquals("2", ((AeroGearFCMPushRegistrar) ((MyApplication) main.getApplication()).getPushRegistrar())
                .getRegisteredAlias());

        // deliver hands the bundle to the app as an incoming push; its presentation type picks the
        // form: "Dialog" gives a dialog titled from "title", "Toast" a toast, and none a text in
        // the window.
        RegistrarManager.deliver(context, push("Car ready", "Dialog"));
        assertEquals("News", ((TextView) dialog("Car ready").findViewById(
                android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        RegistrarManager.deliver(context, push("Toast text", "Toast"));
        AppTestSupport.waitFor("toast", () -> "Toast text".equals(ShadowToast.getTextOfLatestToast()));
        RegistrarManager.deliver(context, push("Plain text", null));
        waitShown(main, "Plain text");

        // Pausing the main screen puts the app in the background, where a dialog-type message
        // becomes a notification instead.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        RegistrarManager.deliver(context, push("In background", "Dialog"));
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        AppTestSupport.waitFor("notification", () -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("News", notification.extras.getString(Notification.EXTRA_TITLE));
        // getSavedIntent reads back the intent stored in the notification's PendingIntent, which
        // must target the start screen.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(StartActivity.class.getName(), open.getComponent().getClassName());

        StartActivity start = AppTestSupport.launch(StartActivity.class, open);
        // Launched from the notification, the start screen first shows the message; confirming it
        // continues to provider selection.
        press(dialog("In background"), DialogInterface.BUTTON_POSITIVE);
        assertNotNull(AppTestSupport.waitForStarted(start, ProviderSelectionActivity.class));
    }

    private static Bundle push(String alert, String presentationType) {
        Bundle message = new Bundle();
        message.putString("alert", alert);
        message.putString("title", "News");
        // The id comes from the alert's hashCode, so distinct texts get distinct ids while
        // repeating a text reuses the same id.
        message.putString("aerogear-push-id", "m-" + alert.hashCode());
        if (presentationType != null) {
            message.putString("presentation-type", presentationType);
        }
        return message;
    }

    // ---- images and long texts

    /** The station's remark, cut off in the info window, opens in full in a dialog. */
    @Test
    public void cutOffRemarkOpensInFullInDialog() throws Exception {
        MainActivity main = AppTestSupport.mainScreen("anna", "anna123");
        MapFragment map = map(main);
        select(map, main, R.id.map_info_window, "52.5219");
        // Lets a frame pass so the remark gets laid out; before that its line count is not known.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); // a frame lays it out
        select(map, main, R.id.map_info_window, "52.5219"); // tapped again: now it is measured as cut off
        TextView remark = main.findViewById(R.id.map_info_window_textView_remark);
        // More lines in the layout than maxLines allows proves the remark is cut off in the
        // window.
        assertTrue(remark.getLayout().getLineCount() > remark.getMaxLines());

        main.findViewById(R.id.map_info_window_layout_remark).performClick();
        // The dialog is found by the end of the remark, which the cut-off window does not show.
        Dialog full = dialog("beside bay 12.");
        assertEquals(remark.getText().toString(),
                ((TextView) full.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void circleImageOpensImageDialog() throws Exception {
        MainActivity main = AppTestSupport.mainScreen("anna", "anna123");
        MapFragment map = map(main);
        select(map, main, R.id.map_info_window, null);
        started(main);
        // The info window's button starts the location screen, launched here from the started
        // intent.
        main.findViewById(R.id.map_info_window_fab).performClick();
        LocationActivity location = AppTestSupport.launch(LocationActivity.class,
                AppTestSupport.waitForStarted(main, LocationActivity.class));
        location.findViewById(R.id.location_icon_imageView).performClick();
        // Idling runs the fragment transaction, so the image dialog is attached under the "image"
        // tag before the lookup.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ImageDialogFragment image = (ImageDialogFragment) location.getSupportFragmentManager().findFragmentByTag("image");
        assertNotNull(image);
        assertTrue(image.getDialog().isShowing());
        assertNotNull(image.getView().findViewById(R.id.fragment_image_dialog_imageView));
    }
}
