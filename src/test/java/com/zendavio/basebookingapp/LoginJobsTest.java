/*
 * Drives the app's start, provider, login and logout screens under Robolectric and checks what
 * each step shows, stores or starts. Each test walks from the start screen through provider
 * selection to the login screen, or opens the main screen through AppTestSupport. The helpers that
 * follow a started intent, find a view or wait for a dialog feed into one another. The secure
 * preferences carry the chosen provider and the stored login into the next start() of the same
 * test, which is how the "next start" checks work. AppTestSupport.startServer runs before every
 * test and endApp after it.
 */
package com.zendavio.basebookingapp;

import static com.zendavio.basebookingapp.AppTestSupport.launch;
import static com.zendavio.basebookingapp.AppTestSupport.waitFor;
import static com.zendavio.basebookingapp.AppTestSupport.waitForStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.zendavio.basebookingapp.activities.LoginActivity;
import com.zendavio.basebookingapp.activities.MainActivity;
import com.zendavio.basebookingapp.activities.ProviderSelectionActivity;
import com.zendavio.basebookingapp.activities.StartActivity;
import com.zendavio.basebookingapp.configurations.RuntimeConfiguration;
import com.zendavio.basebookingapp.tools.CacheAdapter;
import com.zendavio.basebookingapp.tools.PreferenceAdapter;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Start, choose a provider, log in, try without an account, the login links, log in inside the app, log out. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    /** The stand-in server's state of the classes that ran before is gone. */
    @BeforeClass
    public static void freshServer() throws Exception {
        // Runs once before any test of this class, so it comes before the first startServer call
        // in setUp.
        AppTestSupport.freshServer();
    }

    @Before
    public void setUp() throws Exception {
        // Called before each test, so every test begins from the same server setup.
        AppTestSupport.startServer();
    }

    /** Each test is a fresh app process: the library singletons of this one go. */
    @After
    public void tearDown() throws Exception {
        // Runs after each test, even when the test fails, so one test's app state does not leak
        // into the next.
        AppTestSupport.endApp();
    }

    /** Starts the screen that the activity starts, with the intent sent through a Parcel as Android sends it. */
    private static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        // A fresh Parcel from the pool; it is recycled below as soon as the intent has been read
        // back.
        Parcel parcel = Parcel.obtain();
        // waitForStarted supplies the intent the screen asked to start; writing and reading it
        // again checks that all its extras survive marshalling.
        waitForStarted(from, type).writeToParcel(parcel, 0);
        // Rewinds the read position to the start; without it createFromParcel would read from the
        // end of what was just written.
        parcel.setDataPosition(0);
        // Reads back a separate Intent, so the launched screen gets only what survived the round
        // trip and not the sender's objects.
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Parcelable extras of the app's own classes, such as the RuntimeConfiguration read later,
        // need this class loader to be unmarshalled when they are first accessed.
        intent.setExtrasClassLoader(LoginJobsTest.class.getClassLoader());
        return launch(type, intent);
    }

    private static ProviderSelectionActivity start() throws Exception {
        // StartActivity gets an empty intent, as it would from the launcher, and is expected to
        // forward to provider selection.
        return next(launch(StartActivity.class, new Intent()), ProviderSelectionActivity.class);
    }

    private static void goWith(ProviderSelectionActivity providers, String shortcut) {
        // The shortcut field is the same one the user types in, and the GO action below is what
        // submits it.
        EditText code = providers.findViewById(R.id.provider_selection_editText_shortcut);
        code.setText(shortcut);
        // Fires the keyboard's GO action, the only submit step used here; setText alone does not
        // submit.
        code.onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    private static AlertDialog dialog() throws Exception {
        // Polls until the newest dialog exists and is showing, because the app may show it only
        // after a server reply.
        waitFor("dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Cast is unchecked: a non-AlertDialog as the latest dialog throws ClassCastException
        // here.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs the work the click posted to the main thread, such as dismissing the dialog or
        // starting a screen, before the caller asserts on it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Provider "city": the app's version is below its current one, the user ignores the update. */
    private static LoginActivity cityLogin() throws Exception {
        ProviderSelectionActivity providers = start();
        goWith(providers, "city");
        // The negative button of the version notice means "ignore", which lets the provider flow
        // go on to the login screen.
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        // Follows the login intent from the provider screen, not from the dialog.
        return next(providers, LoginActivity.class);
    }

    private static void fillIn(View form, String user, String password) {
        ((EditText) form.findViewById(R.id.login_editText_username)).setText(user);
        // The password field gets the GO action, so filling both fields submits the form in one
        // step.
        EditText passwordView = form.findViewById(R.id.login_editText_password);
        passwordView.setText(password);
        // Submitting here runs the form's checks, so empty fields show errors instead of sending a
        // request.
        passwordView.onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    private static String error(View form, int field) {
        // String.valueOf turns a missing error (null) into "null", so assertEquals reports a
        // mismatch instead of throwing.
        return String.valueOf(((EditText) form.findViewById(field)).getError());
    }

    private static <V> V find(View view, Class<V> type, String text) {
        // Depth-first, pre-order search: the view itself is tested before its children, and text
        // null matches any view of the type. When text is given the view is cast to TextView, so
        // that form only suits TextView types.
        if (type.isInstance(view) && (text == null || text.equals(String.valueOf(((TextView) view).getText())))) {
            return type.cast(view);
        }
        // The instanceof check is inside the loop condition, so a plain View gets no iterations
        // and ends with null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            V found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        // Null after the whole subtree is searched; callers use that both for "not shown yet" and
        // for "absent".
        return null;
    }

    /** Waits until the screen shows the text (a snackbar). */
    private static void waitShown(Activity activity, String text) throws Exception {
        // Searches the whole window from its decor view, so a snackbar anywhere on the screen is
        // found.
        waitFor(text, () -> find(activity.getWindow().getDecorView(), TextView.class, text) != null);
    }

    private static MenuItem drawerItem(MainActivity main, int title) {
        // The drawer menu is read straight from the NavigationView, so the result reflects items
        // the app has hidden or removed.
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Compares the resolved title string rather than an item id, so the match follows the
            // current locale's resources.
            if (main.getString(title).equals(String.valueOf(menu.getItem(i).getTitle()))) {
                return menu.getItem(i);
            }
        }
        // Null means no item has that title, which the tests use to assert that a login or logout
        // entry is absent.
        return null;
    }

    private static Dialog loginDialog(MainActivity trial) throws Exception {
        Menu menu = ((NavigationView) trial.findViewById(R.id.nav_view)).getMenu();
        // Triggers the drawer's login entry as a tap would; flags 0 asks for no special behaviour.
        menu.performIdentifierAction(drawerItem(trial, R.string.menu_entry_login_title).getItemId(), 0);
        // The dialog fragment is added asynchronously, so the helper waits for its "login" tag to
        // appear.
        waitFor("login dialog", () -> trial.getSupportFragmentManager().findFragmentByTag("login") != null);
        // The fragment's Dialog is returned so callers can fill its form through its window.
        return ((DialogFragment) trial.getSupportFragmentManager().findFragmentByTag("login")).getDialog();
    }

    @Test
    public void launchChooseProviderByShortcutAndScanThenRemembered() throws Exception {
        // Each step below submits on the same provider screen, checking its two error snackbars
        // before a scan succeeds.
        ProviderSelectionActivity providers = start();
        goWith(providers, "");
        // An empty shortcut is rejected on the screen itself with its own message.
        waitShown(providers, providers.getString(R.string.provider_selection_error_no_provider_shortcut_given));
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS); // the snackbar goes
        goWith(providers, "nowhere");
        // A shortcut the server does not know gives the "not found" message.
        waitShown(providers, providers.getString(R.string.provider_selection_error_provider_not_found));

        // The camera permission is granted first; without it the scan button would not show the
        // scanner.
        shadowOf(providers.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        providers.findViewById(R.id.provider_selection_button_scan_qr_code).performClick();
        CompoundBarcodeView scanner = providers.findViewById(R.id.zxing_barcode_scanner);
        assertEquals(View.VISIBLE, scanner.getVisibility());
        // No camera exists under Robolectric, so the BarcodeView's private callback field is read
        // by reflection and invoked directly with a QR result of "demo".
        Field callback = BarcodeView.class.getDeclaredField("callback");
        callback.setAccessible(true);
        ((BarcodeCallback) callback.get(scanner.getBarcodeView())).barcodeResult(
                new BarcodeResult(new Result("demo", null, null, BarcodeFormat.QR_CODE), null));
        // The provider's RuntimeConfiguration travels to the login screen as a Parcelable extra,
        // read here after the Parcel round trip in next.
        RuntimeConfiguration config = next(providers, LoginActivity.class).getIntent()
                .getParcelableExtra(LoginActivity.EXTRA_RUNTIME_CONFIG);
        // The base URL and navigation setting show that the scanned code loaded that provider's
        // configuration from the server.
        assertEquals("http://localhost:18080/api/demo/", config.getGeneralConfiguration().getBaseUrl());
        assertEquals("demomobility", config.getNavigationMenuConfiguration().getStartInstagramName());

        // next start: the remembered provider opens the login screen by itself
        next(start(), LoginActivity.class);
    }

    @Test
    public void logInWithChecksAndStoredLoginOnNextStart() throws Exception {
        // The checks run in order: empty username, empty password, wrong password, a profile
        // without a customer, then a valid login.
        LoginActivity login = AppTestSupport.openLogin("demo");
        View form = login.getWindow().getDecorView();
        fillIn(form, "", "x");
        // An empty username is caught locally and shown as the username field's error.
        assertEquals(login.getString(R.string.login_error_no_username), error(form, R.id.login_editText_username));
        fillIn(form, "anna", "");
        assertEquals(login.getString(R.string.login_error_no_password), error(form, R.id.login_editText_password));
        fillIn(form, "anna", "wrong");
        // A wrong password reaches the server, whose unauthorized reply appears as a snackbar.
        waitShown(login, login.getString(R.string.error_unauthorized));
        fillIn(form, "carl", "carl123");
        // This account logs in but has no customer, which the app reports in an AlertDialog.
        AlertDialog noCustomer = dialog();
        assertNotNull(find(noCustomer.getWindow().getDecorView(), TextView.class, login.getString(R.string.login_no_customer_message)));
        // The negative button dismisses the notice and leaves the login screen open for the next
        // try.
        click(noCustomer, AlertDialog.BUTTON_NEGATIVE);

        // A valid login that AppTestSupport completes; it is stored for the next start below.
        AppTestSupport.logIn(login, "anna", "anna123");

        // next start: provider and login are remembered
        LoginActivity again = next(start(), LoginActivity.class);
        // With the stored login the login screen forwards to the main screen without any input.
        waitForStarted(again, MainActivity.class);
        // The username field is filled from the stored login.
        assertEquals("anna", ((EditText) again.findViewById(R.id.login_editText_username)).getText().toString());
    }

    @Test
    public void softAndHardRejectionOfTheAppVersion() throws Exception {
        // The first login stores "city" as the remembered provider, which is why the next start
        // also loads it.
        assertNotNull(cityLogin());

        ProviderSelectionActivity old = start();
        // Lowers the installed versionName to "0.9" so the demo provider's version check fails
        // hard.
        shadowOf(old.getPackageManager()).getInternalMutablePackageInfo(old.getPackageName()).versionName = "0.9";
        goWith(old, "demo");
        // The hard rejection is recognised by this message text, not by dialog order.
        String update = old.getString(R.string.error_dialog_message_app_update_necessary_android);
        // the remembered "city" loads too, on focus: its soft rejection may come before or after this one
        AlertDialog[] shown = new AlertDialog[1];
        // Searches every shown dialog rather than the latest one, because the soft and hard
        // notices can appear in either order.
        waitFor("hard rejection", () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && find(d.getWindow().getDecorView(), TextView.class, update) != null) {
                    shown[0] = (AlertDialog) d;
                }
            }
            return shown[0] != null;
        });
        AlertDialog hard = shown[0];
        // A hard rejection hides the negative button, so the user cannot skip the update.
        assertEquals(View.GONE, hard.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        click(hard, AlertDialog.BUTTON_POSITIVE);
        assertTrue(shadowOf(old).getNextStartedActivity().getDataString().startsWith("market://details"));
        // A second read returns null, so the click started exactly one activity.
        assertNull(shadowOf(old).getNextStartedActivity());
    }

    /** The soft rejection's Update, or the dialog dismissed with Back, leaves the provider inputs usable. */
    @Test
    public void softRejectionUpdatedOrDismissedKeepsTheInputs() throws Exception {
        // Same provider as cityLogin, but here the update is accepted instead of ignored.
        ProviderSelectionActivity providers = start();
        goWith(providers, "city");
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Update opens a market link but does not leave the provider screen.
        assertTrue(shadowOf(providers).getNextStartedActivity().getDataString().startsWith("market://details"));
        // The input area stays visible, so the user can still type or scan another provider.
        assertEquals(View.VISIBLE, providers.findViewById(R.id.provider_selection_layout_inputs).getVisibility());

        // next start: the remembered provider is asked again; Back dismisses the dialog
        ProviderSelectionActivity again = start();
        // cancel() is what Back does to a cancelable dialog; the idle lets its listeners run.
        dialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // After the dismissal the inputs are shown again rather than left hidden.
        assertEquals(View.VISIBLE, again.findViewById(R.id.provider_selection_layout_inputs).getVisibility());
    }

    /** A profile without a system user (nothing to register for push) still logs in, in the dialog and on the screen. */
    @Test
    public void logInWithoutSystemUser() throws Exception {
        // Starts logged in as the trial user, so the drawer offers a login entry.
        MainActivity main = AppTestSupport.mainScreen("trial", "trial");
        // The dialog login runs inside MainActivity, with no separate login screen.
        Dialog dialog = loginDialog(main);
        fillIn(dialog.getWindow().getDecorView(), "finn", "finn123");
        // The dialog closes itself once the login succeeds.
        waitFor("login in the dialog", () -> !dialog.isShowing());
        // The request parameters cached for the main screen now carry the new username.
        assertEquals("finn", CacheAdapter.getRequestParameter(main).getLogin().getUsername());

        // next start: the stored login goes through the login screen
        waitForStarted(next(start(), LoginActivity.class), MainActivity.class);
    }

    @Test
    public void tryMeUsesTheConfiguredTrialAccount() throws Exception {
        // Starts at the "city" login screen, whose configuration supplies the trial account behind
        // "Try me".
        LoginActivity login = cityLogin();
        // "Try me" signs in with that account without any typed credentials.
        login.findViewById(R.id.login_button_try_me).performClick();
        MainActivity main = next(login, MainActivity.class);
        // The cached request parameters use the trial account's username.
        assertEquals("guest", CacheAdapter.getRequestParameter(main).getLogin().getUsername());
        // A trial login is not written to the secure preferences, so the next start will not reuse
        // it.
        assertNull(PreferenceAdapter.getLogin(main.getSecurePreferences()));
        // The drawer offers a login entry and no logout entry, which marks the trial state.
        assertNotNull(drawerItem(main, R.string.menu_entry_login_title));
        assertNull(drawerItem(main, R.string.menu_logout_title));
    }

    @Test
    public void loginScreenLinksOfTheConfigAndLogo() throws Exception {
        // The demo configuration decides what the three additional links on the login screen say
        // and open.
        LoginActivity login = AppTestSupport.openLogin("demo");
        TextView first = login.findViewById(R.id.login_textView_first_additional_content);
        // The first link is labelled as registration.
        assertEquals(login.getString(R.string.login_register), first.getText().toString());
        first.performClick();
        Intent browser = shadowOf(login).getNextStartedActivity();
        // Tapping it starts an ACTION_VIEW intent, which hands the register page to a browser.
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://localhost:18080/web/register", browser.getDataString());

        login.findViewById(R.id.login_imageView_logo).performLongClick();
        // A long press on the logo shows the full version name as a snackbar.
        waitShown(login, login.getCompleteVersionName());

        TextView third = login.findViewById(R.id.login_textView_third_additional_content);
        // The third link changes the provider.
        assertEquals(login.getString(R.string.login_change_provider), third.getText().toString());
        third.performClick();
        // Changing the provider returns to provider selection.
        next(login, ProviderSelectionActivity.class);
        // The remembered shortcut is removed, so the next start asks for a provider again.
        assertNull(login.getSecurePreferences().getString(ProviderSelectionActivity.PROVIDER_SHORTCUT_KEY, null));
    }

    @Test
    public void mailAndPhoneLinksAndTheMoreSheet() throws Exception {
        LoginActivity login = cityLogin();
        // The second link on the "city" login screen is a mail link.
        login.findViewById(R.id.login_textView_second_additional_content).performClick();
        Intent mail = shadowOf(login).getNextStartedActivity();
        // ACTION_SENDTO with a mailto: URI addresses a mail app.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // Uri.decode is applied because the address may be percent-encoded in the intent's data
        // string.
        assertEquals("mailto:hello@city.example", Uri.decode(mail.getDataString()));

        // the phone link is in the "more" sheet; the device has a dialer
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+49 40 555123"));
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.example.dialer";
        dialer.activityInfo.name = "Dialer";
        // Registers the dialer for exactly this intent, so the package manager finds an activity
        // that can handle the phone link.
        shadowOf(login.getPackageManager()).addResolveInfoForIntent(dial, dialer);
        login.findViewById(R.id.login_textView_third_additional_content).performClick();
        // The third link here opens a "more" sheet as a dialog, which is the latest one shown.
        Dialog more = ShadowDialog.getLatestDialog();
        // The sheet's entries sit in a GridView, found with text null because only the type
        // matters.
        GridView sheet = find(more.getWindow().getDecorView(), GridView.class, null);
        // Each adapter item is a MenuItem; the entry titled "Call us" is clicked through the grid
        // as a tap would.
        for (int i = 0; i < sheet.getAdapter().getCount(); i++) {
            if ("Call us".equals(String.valueOf(((MenuItem) sheet.getAdapter().getItem(i)).getTitle()))) {
                sheet.performItemClick(null, i, sheet.getAdapter().getItemId(i));
            }
        }
        // The started intent carries the same tel: data as the registered dial intent.
        assertEquals(dial.getDataString(), shadowOf(login).getNextStartedActivity().getDataString());
    }

    @Test
    public void loginDialogFromTheDrawerAsTrialUser() throws Exception {
        // The same trial start as above, but the dialog form is checked before it logs in.
        MainActivity main = AppTestSupport.mainScreen("trial", "trial");
        Dialog dialog = loginDialog(main);
        View form = dialog.getWindow().getDecorView();
        fillIn(form, "anna", "");
        // An empty password is caught in the dialog the same way as on the login screen.
        assertEquals(main.getString(R.string.login_error_no_password), error(form, R.id.login_editText_password));
        fillIn(form, "anna", "anna123");
        // The dialog closes only once the login succeeds.
        waitFor("login in the dialog", () -> !dialog.isShowing());
        assertEquals("anna", CacheAdapter.getRequestParameter(main).getLogin().getUsername());
        // Unlike a trial login, this login is stored in the secure preferences as well as cached.
        assertEquals("anna", PreferenceAdapter.getLogin(main.getSecurePreferences()).getUsername());
        // The drawer now shows logout and no login entry.
        assertNotNull(drawerItem(main, R.string.menu_logout_title));
        assertNull(drawerItem(main, R.string.menu_entry_login_title));
    }

    @Test
    public void loginDialogChangeProviderLink() throws Exception {
        MainActivity main = AppTestSupport.mainScreen("trial", "trial");
        // The login dialog has the same third link as the login screen.
        TextView third = loginDialog(main).findViewById(R.id.login_textView_third_additional_content);
        assertEquals(main.getString(R.string.login_change_provider), third.getText().toString());
        third.performClick();
        // From the dialog the link starts provider selection from the main screen.
        waitForStarted(main, ProviderSelectionActivity.class);
        // As on the login screen, the remembered shortcut is removed.
        assertNull(main.getSecurePreferences().getString(ProviderSelectionActivity.PROVIDER_SHORTCUT_KEY, null));
    }

    @Test
    public void logOutReturnsToLoginWithTheUsernameKept() throws Exception {
        MainActivity main = AppTestSupport.mainScreen("anna", "anna123");
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // Logs out through the drawer entry.
        menu.performIdentifierAction(drawerItem(main, R.string.menu_logout_title).getItemId(), 0);
        // Logging out leads back to the login screen.
        LoginActivity login = next(main, LoginActivity.class);
        // CLEAR_TOP means the screens above the login screen in the task are closed.
        assertTrue((login.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        View form = login.getWindow().getDecorView();
        // The username stays filled in after the logout.
        assertEquals("anna", ((EditText) form.findViewById(R.id.login_editText_username)).getText().toString());
        // the stored login is tried at once and stops at the missing password
        assertNull(PreferenceAdapter.getLogin(login.getSecurePreferences()).getPassword());
        // With the stored password cleared, the immediate login try stops at the empty-password
        // check.
        assertEquals(login.getString(R.string.login_error_no_password), error(form, R.id.login_editText_password));
    }
}
