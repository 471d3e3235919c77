package com.zendavio.basebookingapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.zendavio.basebookingapp.activities.LoginActivity;
import com.zendavio.basebookingapp.activities.MainActivity;
import com.zendavio.basebookingapp.activities.ProviderSelectionActivity;
import com.zendavio.basebookingapp.activities.StartActivity;
import com.android.volley.RequestQueue;
import com.squareup.picasso.Picasso;
import com.zendavio.cocosoftrestapi.session.VolleySingleton;
import com.zendavio.stubserver.StubServer;

import io.paperdb.Paper;

import org.jboss.aerogear.android.unifiedpush.RegistrarManager;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import java.util.ArrayList;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the stand-in server once for the test JVM and waits for answers the app gets on Volley's threads. */
public final class AppTestSupport {

    /** The port that the app's settings (res/values/settings.xml) name. */
    public static final int PORT = 18080;

    /**
     * One server for the whole JVM, shared by every test class until freshServer replaces it.
     */
    private static StubServer server;

    private AppTestSupport() {
    }

    /**
     * Synchronized and idempotent: a call while a server runs does nothing.
     */
    public static synchronized void startServer() throws Exception {
        if (server == null) {
            server = StubServer.start(PORT);
        }
    }

    /** A test class starts from the seed data, whichever classes ran before it in this JVM. */
    public static synchronized void freshServer() throws Exception {
        if (server != null) {
            // Stopped before the restart because the new server binds the same PORT.
            server.stop();
            server = null;
        }
        startServer();
    }

    /** Idles the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Wall-clock deadline; after it passes the condition gets one more check before failing.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Answers come on Volley's threads but are delivered through the main looper, so it is
            // idled each round.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Gives the network threads time to progress before the next round.
            Thread.sleep(20);
        }
    }

    /** Location allowed, and Android's position at the place. */
    public static void placeDevice(LatLng position) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(position.latitude);
        location.setLongitude(position.longitude);
        // Stamped with the current time, as a fresh location is.
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** Forgets the screens the activity has opened so far (e.g. the drive screen of the login). */
    public static void drain(Activity activity) {
        // Each call removes one started intent; idling between lets intents posted by that work be
        // removed too.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits until the activity starts another one, and returns that intent. */
    public static Intent waitForStarted(Activity activity, Class<? extends Activity> next) throws InterruptedException {
        final Intent[] started = new Intent[1];
        waitFor(next.getSimpleName(), () -> {
            Intent intent = shadowOf(activity).getNextStartedActivity();
            // Intents for other screens or without a component are consumed and dropped while
            // searching.
            while (intent != null && (intent.getComponent() == null
                    || !intent.getComponent().getClassName().equals(next.getName()))) {
                intent = shadowOf(activity).getNextStartedActivity();
            }
            started[0] = intent;
            // Null keeps waitFor polling, and the looper is idled again before the next look.
            return intent != null;
        });
        return started[0];
    }

    /** Starts the activity that the intent names, as Android would. */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup runs create, start, resume and makes the window visible.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // setup does not report window focus, so screens that react to it get it here as on a
        // device.
        controller.get().onWindowFocusChanged(true);
        return controller.get();
    }

    /** Goes the way a user goes from the launcher: the provider's shortcut typed in, then the login screen. */
    public static LoginActivity openLogin(String shortcut) throws Exception {
        // Idempotent, so callers that never started the server still get it.
        startServer();
        StartActivity start = launch(StartActivity.class, new Intent());
        ProviderSelectionActivity providers = launch(ProviderSelectionActivity.class,
                waitForStarted(start, ProviderSelectionActivity.class));
        EditText code = providers.findViewById(R.id.provider_selection_editText_shortcut);
        code.setText(shortcut);
        code.onEditorAction(EditorInfo.IME_ACTION_GO);
        // waitForStarted drops whatever else the provider screen started on the way.
        return launch(LoginActivity.class, waitForStarted(providers, LoginActivity.class));
    }

    /** Logs in with the login form and returns the intent of the main screen that the login opens. */
    public static Intent logIn(LoginActivity login, String user, String password) throws Exception {
        ((EditText) login.findViewById(R.id.login_editText_username)).setText(user);
        EditText passwordView = login.findViewById(R.id.login_editText_password);
        passwordView.setText(password);
        // Submits like the keyboard's Go key, through the password field's editor action.
        passwordView.onEditorAction(EditorInfo.IME_ACTION_GO);
        return waitForStarted(login, MainActivity.class);
    }

    /** Provider "demo", logged in as the user: the main screen, started. */
    public static MainActivity mainScreen(String user, String password) throws Exception {
        return launch(MainActivity.class, logIn(openLogin("demo"), user, password));
    }

    /** Ends the test's app as its process would end: its screens pause (timers stop) and the library singletons go. */
    public static void endApp() throws Exception {
        // Screens pause first, so their timers stop before the request queue goes.
        pauseScreens();
        // These field names are library internals; a renamed field fails here with
        // NoSuchFieldException.
        Field picasso = Picasso.class.getDeclaredField("singleton");
        picasso.setAccessible(true);
        // With the static cleared, the next use builds a new Picasso for the next test's
        // application.
        picasso.set(null, null);
        for (String handlers : new String[] {"mainThreadHandlers", "backgroundThreadHandlers"}) {
            Field field = RegistrarManager.class.getDeclaredField(handlers);
            // Clears the handler sets so handlers of this test's screens are not kept into the
            // next.
            field.setAccessible(true);
            ((Set<?>) field.get(null)).clear();
        }
        // the app's cache (Paper) and request queue go too; no late answer reaches the next test
        Field books = Paper.class.getDeclaredField("books");
        books.setAccessible(true);
        ((Map<?, ?>) books.get(null)).clear();
        Field queue = VolleySingleton.class.getDeclaredField("mRequestQueue");
        queue.setAccessible(true);
        RequestQueue requests = (RequestQueue) queue.get(VolleySingleton.getInstance());
        if (requests != null) {
            // Cancelled first so no pending request delivers an answer; stop then ends the queue's
            // threads.
            requests.cancelAll(request -> true);
            requests.stop();
        }
        Field volley = VolleySingleton.class.getDeclaredField("mInstance");
        volley.setAccessible(true);
        // Cleared last, after the queue it holds has been stopped.
        volley.set(null, null);
    }

    /**
     * Pauses the screens still in front, as leaving the app would, so that their timers stop instead of running
     * into the next test.
     */
    public static void pauseScreens() {
        // Copied first: pausing moves activities out of RESUMED while the loop runs.
        for (Activity activity
                : new ArrayList<>(ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED))) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        }
    }

    /** Whether the activity's window shows the text (a snackbar is part of it). */
    public static boolean shown(Activity activity, String text) {
        // Substring match; hidden views count too, unlike AppRun's collectText.
        return allText(activity.getWindow().getDecorView()).contains(text);
    }

    /** All the text that the view and its children show, a line each. */
    public static String allText(View view) {
        if (view instanceof TextView) {
            // Buttons and input fields are TextViews as well and give their own text; a TextView
            // has no children to search.
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Views without text add an empty line, so lines do not match views one to one.
                text.append(allText(((ViewGroup) view).getChildAt(i))).append('\n');
            }
        }
        return text.toString();
    }
}
