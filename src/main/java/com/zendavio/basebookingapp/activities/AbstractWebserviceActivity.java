/*
 * Base activity for the app's screens that call the booking web service, holding the plumbing they
 * share. Requests go through addRequestToQueue into the VolleySingleton tagged with this activity,
 * and finish, onDestroy and onLoginSuccessful cancel them by that tag; failures arrive as
 * RequestError in onError, which turns them into snackbar messages. Profile, selected customer,
 * reservations, configurations, question definitions and geo fences are read from and written back
 * to CacheAdapter, with runtime and provider configuration memoised in fields. onCreate must pick
 * the theme before super.onCreate, the first onResume registers editable views and calls
 * onBaseInitialized once, and onResume and onPause swap between foreground and background push
 * handlers. Empty hooks such as onQuestionsAnswered, onGeoFencesReady, onCustomerSelected and
 * onCallcenterCommentEntered let subclasses react to results.
 */
package com.zendavio.basebookingapp.activities;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Pair;
import android.view.Display;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.github.mrengineer13.snackbar.SnackBar;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.clustering.ClusterItem;
import com.zendavio.androidtools.GeneralTools;
import com.zendavio.androidtools.ViewTools;
import com.zendavio.androidtools.activities.BaseActivity;
import com.zendavio.androidtools.enums.DirectionsMode;
import com.zendavio.androidtools.exceptions.NoAppFoundException;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.adapter.CustomerAdapter;
import com.zendavio.basebookingapp.adapter.QuestionDefinitionAdapter;
import com.zendavio.basebookingapp.application.MyApplication;
import com.zendavio.basebookingapp.configurations.AdditionalContent;
import com.zendavio.basebookingapp.configurations.GetRuntimeConfigurationRequest;
import com.zendavio.basebookingapp.configurations.RuntimeConfiguration;
import com.zendavio.basebookingapp.enums.AdditionalContentType;
import com.zendavio.basebookingapp.enums.AdditionalContentVisibility;
import com.zendavio.basebookingapp.enums.CustomerSelectionMode;
import com.zendavio.basebookingapp.enums.StyleType;
import com.zendavio.basebookingapp.fragments.EstimateDialogFragment;
import com.zendavio.basebookingapp.fragments.ImageDialogFragment;
import com.zendavio.basebookingapp.fragments.LoginDialogFragment;
import com.zendavio.basebookingapp.fragments.PriceInfoDialogFragment;
import com.zendavio.basebookingapp.layers.Layer;
import com.zendavio.basebookingapp.layers.LayerElement;
import com.zendavio.basebookingapp.tools.CacheAdapter;
import com.zendavio.basebookingapp.tools.CocosoftInternalErrorException;
import com.zendavio.basebookingapp.tools.Connectivity;
import com.zendavio.basebookingapp.tools.MapLayout;
import com.zendavio.basebookingapp.tools.PreferenceAdapter;
import com.zendavio.basebookingapp.tools.QuestionActivityDataWrapper;
import com.zendavio.basebookingapp.tools.SlowRequestException;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.basebookingapp.tools.push.PresentationType;
import com.zendavio.basebookingapp.tools.push.PushBackgroundHandler;
import com.zendavio.cocosoftrestapi.entities.CostEstimate;
import com.zendavio.cocosoftrestapi.entities.Customer;
import com.zendavio.cocosoftrestapi.entities.ListResponse;
import com.zendavio.cocosoftrestapi.entities.MapElement;
import com.zendavio.cocosoftrestapi.entities.Profile;
import com.zendavio.cocosoftrestapi.entities.ProviderConfiguration;
import com.zendavio.cocosoftrestapi.entities.QuestionDefinition;
import com.zendavio.cocosoftrestapi.entities.RequestError;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.entities.ReservationOffer;
import com.zendavio.cocosoftrestapi.entities.Systemuser;
import com.zendavio.cocosoftrestapi.entities.c2_25.PriceInfo;
import com.zendavio.cocosoftrestapi.enums.CheckResult;
import com.zendavio.cocosoftrestapi.enums.CheckResultType;
import com.zendavio.cocosoftrestapi.enums.CustomerState;
import com.zendavio.cocosoftrestapi.enums.FreeFloatingMode;
import com.zendavio.cocosoftrestapi.enums.MapElementType;
import com.zendavio.cocosoftrestapi.enums.QuestionAskTime;
import com.zendavio.cocosoftrestapi.enums.UsageStateType;
import com.zendavio.cocosoftrestapi.geojson.Feature;
import com.zendavio.cocosoftrestapi.geojson.FeatureCollection;
import com.zendavio.cocosoftrestapi.requests.GetGeoFences;
import com.zendavio.cocosoftrestapi.requests.GetQuestionDefinitions;
import com.zendavio.cocosoftrestapi.requests.RequestParameter;
import com.zendavio.cocosoftrestapi.session.Login;
import com.zendavio.cocosoftrestapi.session.VolleySingleton;
import com.zendavio.cocosoftrestapi.tools.RequestCaller;
import com.orhanobut.logger.LogLevel;
import com.orhanobut.logger.Logger;

import io.fabric.sdk.android.Fabric;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jboss.aerogear.android.unifiedpush.MessageHandler;
import org.jboss.aerogear.android.unifiedpush.RegistrarManager;
import org.joda.time.DateTime;

import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

public abstract class AbstractWebserviceActivity extends BaseActivity implements RequestCaller, MessageHandler {

    /**
     * Request code for QuestionActivity; onActivityResult reads the answers only when this code
     * comes back together with QuestionActivity.ANSWERS_SENT.
     */
    private static final int REQUEST_ANSWER_QUESTIONS = 667;
    /**
     * Request code for CustomerSelectionActivity, matched in onActivityResult together with
     * CustomerSelectionActivity.RESULT_CUSTOMER_SELECTED.
     */
    private static final int REQUEST_CODE_CUSTOMER_SELECTION = 6666;
    /**
     * Id of the placeholder Customer that setupCustomerSpinner puts at position 0 when all
     * customers should be shown together; onCustomerSelected receives this placeholder like any
     * other customer, so overrides must check for this id.
     */
    public static final int ALL_CUSTOMERS_CUSTOMER_ID = -1;
    /**
     * Upper bound for showing customers in a spinner: getCustomerSelectionMode uses a spinner for
     * up to this many available customers and switches to CustomerSelectionActivity above it.
     */
    private static final Integer CUSTOMER_SPINNER_MAX = 5;
    private static final String SCHEME = "package";

    /**
     * Filled on demand by getVolleySingleton; go through that getter, because the field stays null
     * until the first request or cancellation.
     */
    private VolleySingleton volleySingleton;
    private RequestParameter requestParameter;
    /**
     * Memoised runtime and provider configuration; the getters load them from CacheAdapter on
     * first use and then keep that object for the lifetime of this activity instance.
     */
    private RuntimeConfiguration runtimeConfiguration;
    private ProviderConfiguration providerConfiguration;
    /**
     * Dialog handed in by onLoginSuccessful and remembered so hideLoginDialog can dismiss it
     * later.
     */
    private LoginDialogFragment loginDialogFragment;
    /**
     * Parsed layer definitions, null until getLayers first runs; after that it holds either the
     * parsed list or an empty one if loading or parsing failed.
     */
    private ArrayList<Layer> layers;
    /**
     * Whether onAddInfoClicked last expanded an info text; there is one flag for the whole
     * activity, so it is shared by every view passed to that method.
     */
    private boolean addInfoExpanded;
    /**
     * Returned as the same instance by getGeoFences, so whatever one caller adds or removes is
     * seen by every other caller.
     */
    private HashSet<Polygon> geoFences = new HashSet<>();

    private static final int REQUEST_CODE_FINE_LOCATION = 2;

    /**
     * Lets the caller of handleSslError learn the user's choice: onContinue after the page was
     * allowed to proceed, onCancel after the browser option or the cancel button.
     */
    public abstract static class SSLErrorCallback {
        public abstract void onCancel();
        public abstract void onContinue();
    }

    /**
     * Uses the token of the activity window's decor view, so the keyboard closes even when no view
     * has focus, unlike the private instance hideKeyboard; a null activity or missing window does
     * nothing.
     */
    public static void hideKeyboard(Activity activity){
        if (activity != null) {
            if(activity.getWindow() != null && activity.getWindow().getDecorView()!=null){
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
            }
        }
    }

    public HashSet<Polygon> getGeoFences() {
        return geoFences;
    }

    /**
     * {@code true}, if the current provider configuration tells us that
     * {@link FreeFloatingMode#FreeFloatingOnly} is supported, otherwise {@code false}
     */
    public boolean isFreeFloatingOnly(){
        return getProviderConfiguration().getFreeFloatingMode() == FreeFloatingMode.FreeFloatingOnly;
    }

    /**
     * Fills one of two format resources with the abbreviated span and the formatted moment. The
     * moment is shown as locale time only when it is today, otherwise as locale date, a space and
     * time; the future resource is used when the moment is after now and the past one otherwise,
     * so a moment exactly at now counts as past.
     */
    public String formatRelativeDateTimeSpan(Date date) {
        DateTime dateTime = new DateTime(date);
        String dateText = DateFormat.getTimeFormat(this).format(date);
        if (!DateUtils.isToday(date.getTime())) {
            dateText = DateFormat.getDateFormat(this).format(date) + " " + dateText;
        }

        int resId = R.string.reservation_time_countdown_format_past;
        if (dateTime.isAfterNow()) {
            resId = R.string.reservation_time_countdown_format_future;
        }
        // MessageFormat puts the span from getAbbreviatedTimeSpan into {0} and the date/time text
        // into {1}.
        return MessageFormat.format(getString(resId), getAbbreviatedTimeSpan(date.getTime()), dateText);
    }

    /**
     * Example: 3 with R.string.days and R.string.day gives "3 " followed by the plural string;
     * only exactly 1 takes the singular resource, so 0 and negative values use the plural.
     */
    public String formatDigitInUnit(int digit, @StringRes int resMulti, @StringRes int resSingle) {
        if (digit == 1)
            // just 1, should be used in sentences like -> 1 day, 1 hour
            return digit + " " + getString(resSingle);
        return digit + " " + getString(resMulti);
    }

    /**
     * Uses the absolute distance from now, so past and future moments equally far away give the
     * same text, and truncates to the largest whole unit. Example: 90 minutes is 5,400,000 ms, at
     * least an hour, and 5,400,000 / 3,600,000 = 1 gives the singular hour text; 26 hours gives 1
     * day, and 59 minutes stays in minutes.
     */
    public String getAbbreviatedTimeSpan(long timeMillis) {
        long span = Math.abs(System.currentTimeMillis() - timeMillis);

        if (span >= DateUtils.DAY_IN_MILLIS) {
            return formatDigitInUnit((int) (span / DateUtils.DAY_IN_MILLIS), R.string.days, R.string.day);
        }
        if (span >= DateUtils.HOUR_IN_MILLIS) {
            return formatDigitInUnit((int) (span / DateUtils.HOUR_IN_MILLIS), R.string.hours, R.string.hour);
        }
        // Under a minute this gives "0 minutes".
        return formatDigitInUnit((int) (span / DateUtils.MINUTE_IN_MILLIS), R.string.minutes, R.string.minute);
    }

    public RuntimeConfiguration getRuntimeConfiguration() {
        if (runtimeConfiguration == null)
            runtimeConfiguration = CacheAdapter.getRuntimeConfiguration(this);
        return runtimeConfiguration;
    }

    /**
     * Unlike the two configuration getters this reads CacheAdapter on every call, so a login
     * stored by onLoginSuccessful is seen by the next request straight away.
     */
    @Override
    public RequestParameter getRequestParameter() {
        return CacheAdapter.getRequestParameter(this);
    }

    public MapLayout getMapLayout() {
        return CacheAdapter.getMapLayout(this);
    }

    /**
     * Called once per activity instance from the first onResume, after editable views and the
     * loading view have been registered.
     */
    protected abstract void onBaseInitialized();

    /**
     * Reset in onCreate and set right after onBaseInitialized, so later resumes skip the one-time
     * setup.
     */
    private boolean baseInitialized = false;

    @Override
    protected void onResume() {
        super.onResume();
        // While in the foreground this activity receives push messages through onMessage instead
        // of the background handler; onPause restores the background handler.
        RegistrarManager.registerMainThreadHandler(this);
        RegistrarManager.unregisterBackgroundThreadHandler(PushBackgroundHandler.instance);

        // Doing this at the first onResume rather than in onCreate means views set up after
        // super.onCreate returns, such as a subclass layout, can already be found by id.
        if (! baseInitialized) {

            // add the views that can be edited

            View baseLayout = findViewById(R.id.base_layout);
            // Only the subtree under base_layout is searched; a layout without that id registers
            // no editable views.
            if (baseLayout != null && baseLayout instanceof ViewGroup)
                findAndAddEditableViews((ViewGroup) baseLayout);

            // The progress view is handed to setLoadingView with the visibility it has in the
            // layout.
            View loadingView = findViewById(R.id.base_progress_view);
            if (loadingView != null) {
                setLoadingView(loadingView, loadingView.getVisibility());
            }
            log("onBaseInitialized");
            onBaseInitialized();
            baseInitialized = true;
        }
    }

    // analytics

    private boolean useFlurry() {
        return getRuntimeConfiguration().getAnalyticsConfiguration().useFlurry();
    }

    /** Event Tracking in the Google Analytics App with additional timing/speed information */
    public final void logTimingEvent(String category, long value, String variable, String label, Pair<String, String>... addValues) {
        // Nothing is sent unless both the cached analytics flag and the runtime configuration's
        // Google Analytics switch are on; any exception while building or sending is swallowed so
        // tracking never interrupts the caller.
        if (useAnalytics()) {
            try {
                if (useGoogleAnalytics()) {
                    MyApplication application = (MyApplication) getApplication();

                    HitBuilders.TimingBuilder b = new HitBuilders.TimingBuilder();
                    // Null category, variable or label are simply left unset on the timing hit,
                    // while the value is always set.
                    if (category != null)
                        b.setCategory(category);
                    if (variable != null)
                        b.setVariable(variable);
                    if (label != null)
                        b.setLabel(label);
                    b.setValue(value);

                    // Each pair becomes a raw hit parameter, first as the key and second as the
                    // value; with a repeated key the later pair is set last.
                    if (addValues != null) {
                        for (Pair<String, String> val : addValues) {
                            b.set(val.first, val.second);
                        }
                    }
                    // Get tracker, build and send an Event.
                    application.getDefaultTracker(getRuntimeConfiguration().getAnalyticsConfiguration().getGoogleAnalyticsTrackerId()).send(b.build());
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Dispatches on the concrete item type: map elements and layer elements each get their own
     * label format and an action suffix, and an item of neither type logs nothing. The distance is
     * only passed through into the label.
     */
    public final void logEvent(String category, String action, ClusterItem clusterItem, int distance) {
        if (clusterItem instanceof MapElement) {
            MapElement m = (MapElement) clusterItem;
            logEvent(category, action + " (MapElement)", getMapElementEventLabelString(m, distance));
        }
        if (clusterItem instanceof LayerElement) {
            LayerElement l = (LayerElement) clusterItem;
            logEvent(category, action + "(LayerElement)", getLayerElementEventLabelString(l, distance));
        }
    }

    /**
     * Produces a semicolon-separated label in fixed order: type, id, name, latitude, longitude,
     * distance in meters, one type-dependent value, then an image URL.
     */
    public String getMapElementEventLabelString(MapElement element, int markerDistanceToCenterInMeters) {
        ArrayList<String> relevantData = new ArrayList<>();

        MapElementType type = element.getType();
        relevantData.add(String.valueOf(type));
        relevantData.add(String.valueOf(element.getId()));
        relevantData.add(element.getName());
        relevantData.add(String.valueOf(element.getPosition().latitude));
        relevantData.add(String.valueOf(element.getPosition().longitude));
        relevantData.add(String.valueOf(markerDistanceToCenterInMeters));

        // For a single item the seventh field is its fuel level, written as -1 when the level is
        // null; for any other element type it is the number of available items. Example: an item
        // without fuel data ends in ";-1;" followed by the URL.
        if (type == MapElementType.Item) {
            Integer fuel = element.getRepresentativeItem().getFuelLevel();
            if (fuel!=null) {
                relevantData.add(String.valueOf(fuel));
            } else {
                relevantData.add(String.valueOf(-1));
            }
        } else {
            relevantData.add(String.valueOf(element.getNumberOfAvailableItems()));
        }
        // Image URL built from the configured base URL for a 500 by 500 image of the element.
        String imageUrl = VolleySingleton.createImageUrl(getRuntimeConfiguration().getGeneralConfiguration().getBaseUrl(), element, 500, 500);
        relevantData.add(imageUrl);

        return TextUtils.join(";", relevantData);
    }

    /**
     * Same semicolon format idea as the map element label, with name, layer id, position, distance
     * and image URL; String.valueOf turns a null name or URL into the text null rather than
     * failing.
     */
    public String getLayerElementEventLabelString(LayerElement element, int markerDistanceToCenterInMeters) {
        ArrayList<String> relevantData = new ArrayList<>();
        relevantData.add(String.valueOf(element.getName()));
        relevantData.add(String.valueOf(element.getLayerId()));
        relevantData.add(String.valueOf(element.getPosition().latitude));
        relevantData.add(String.valueOf(element.getPosition().longitude));
        relevantData.add(String.valueOf(markerDistanceToCenterInMeters));
        relevantData.add(String.valueOf(element.getImageUrl()));
        return TextUtils.join(";", relevantData);
    }

    // Log event; category represents event category e.g. 'Zoom In Ui Element';
    // action represents the event action; label provides the event label
    public final void logEvent(String category, String action, String label, Pair<String, String>... addValues) {
        // Same gating and error handling as logTimingEvent but builds an event hit; here a failure
        // prints its stack trace instead of being dropped silently.
        if (useAnalytics()) {
            try {
                if (useGoogleAnalytics()) {
                    MyApplication application = (MyApplication) getApplication();

                    HitBuilders.EventBuilder b = new HitBuilders.EventBuilder();
                    if (category != null)
                        b.setCategory(category);
                    if (action != null)
                        b.setAction(action);
                    if (label != null)
                        b.setLabel(label);

                    if (addValues != null) {
                        for (Pair<String, String> val : addValues) {
                            b.set(val.first, val.second);
                        }
                    }
                    // Get tracker, build and send an Event.
                    application.getDefaultTracker(getRuntimeConfiguration().getAnalyticsConfiguration().getGoogleAnalyticsTrackerId()).send(b.build());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Read from CacheAdapter on each call and independent of the runtime configuration switch that
     * useGoogleAnalytics checks.
     */
    private boolean useAnalytics() {
        return CacheAdapter.getUseAnalytics(this);
    }

    private boolean useGoogleAnalytics() {
        return getRuntimeConfiguration().getAnalyticsConfiguration().useGoogleAnalytics();
    }

    // styling

    public boolean isDarkTheme() {
        // Derived from the background colour resource, so activity theme, dialog style and push
        // dialogs all follow whether that colour counts as dark.
        return GeneralTools.isColorDark(getResources().getColor(R.color.background));
    }

    @Override
    public int getDialogStyle() {
        if(isDarkTheme()) return R.style.AppTheme_Dark_Dialog;
        return R.style.AppTheme_Dialog;
    }

    /**
     * Shape: version name, then in parentheses the REST version string and the base app version
     * string joined by a hyphen; onCreate sends the same text to Crashlytics under the key
     * version.
     */
    public String getCompleteVersionName() {
        return getVersionName() + " (" + getString(R.string.rest_version_name) + "-" + getString(R.string.base_booking_app_version_name) + ")";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Full logging only when the debug boolean resource is set; otherwise the logger prints
        // nothing, which also silences log().
        Logger.init().methodCount(4).logLevel(isDebugging()? LogLevel.FULL : LogLevel.NONE);

        // The theme is chosen before super.onCreate because Android applies it when the window and
        // views are created; dark or light follows isDarkTheme, and with or without action bar
        // follows the subclass's getStyleType.
        if(isDarkTheme()) {
            if (getStyleType() == StyleType.normal) {
                setTheme(R.style.AppTheme_Dark);
            } else setTheme(R.style.AppTheme_Dark_NoActionBar);
        } else {
            if (getStyleType() == StyleType.normal) {
                setTheme(R.style.AppTheme);
            } else setTheme(R.style.AppTheme_NoActionBar);
        }

        super.onCreate(savedInstanceState);
        // Cleared so a newly created instance runs the one-time setup in its first onResume.
        baseInitialized = false;

        // Nammu needs this activity before any askForPermission call, such as the camera request
        // in onAdditionalContentClicked.
        Nammu.init(this);

        // action bar

        ActionBar actionBar = getSupportActionBar();
        // Only when a subclass overrides useHomeAsBack to return true and an action bar exists:
        // the back arrow is tinted with the action bar text colour and shown as the home
        // indicator, and onOptionsItemSelected maps home to onBackPressed.
        if (useHomeAsBack() && actionBar != null) {

            Drawable upArrow = getResources().getDrawable(R.drawable.ic_arrow_back);
            int color = getResources().getColor(R.color.actionbar_text);
            if (upArrow != null)
                upArrow.setColorFilter(color, PorterDuff.Mode.SRC_IN);

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(upArrow);
        }

        // crashlytics
        try {
            // Problems while adding Crashlytics keys are swallowed so activity creation continues.
            if (useCrashlytics())
                enrichCrashlytics("version", getCompleteVersionName());
        } catch (Exception e) {
            // don't crash init on logging specific stuff...
        }
    }

    protected boolean useHomeAsBack() {
        return false;
    }

    public VolleySingleton getVolleySingleton() {
        if (volleySingleton == null) {
            volleySingleton = VolleySingleton.getInstance();
        }
        return volleySingleton;
    }

    /**
     * Requests are queued with this activity as the tag, which is what cancelRequests(this) in
     * finish, onDestroy and onLoginSuccessful matches.
     */
    public void addRequestToQueue(Request<?> request) {
        log("addRequestToQueue " + request.getUrl());
        getVolleySingleton().addRequestToQueue(request, this);
    }

    @Override
    protected void onDestroy() {
        try {
            // Cancels every request still tagged with this activity so no response is delivered
            // after destruction.
            getVolleySingleton().cancelRequests(this);
        } catch (IllegalStateException e) {
            // thrown, when cancelRequest is called before a request is started, not our problem...
        }
        hideProgressDialog();
        setLoading(false);
        super.onDestroy();
    }

    /**
     * This is invoked in {@link #onResume()}
     */
    private void findAndAddEditableViews(ViewGroup group) {
        // Depth-first walk: EditText and Button instances, subclasses included, are registered
        // with addEditableView, and any other ViewGroup is descended into; children of a
        // registered view are not searched.
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);

            if (v instanceof EditText || v instanceof Button) {
                addEditableView(v);
            } else if (v instanceof ViewGroup) {
                findAndAddEditableViews((ViewGroup) v);
            }
        }
    }

    // error & showing messages

    public void showError(int messageResId) {
        showError(getString(messageResId));
    }

    public void showError(String errorMessage) {
        showMessage(errorMessage, (short) 3500, SnackBar.Style.ALERT, null, null);
    }

    public void showError(int messageResId, int actionMessageResId, SnackBar.OnMessageClickListener onMessageClickListener) {
        showError(getString(messageResId), getString(actionMessageResId), onMessageClickListener);
    }

    public void showError(int messageResId, short duration, int actionMessageResId, SnackBar.OnMessageClickListener onMessageClickListener) {
        showError(getString(messageResId), duration, getString(actionMessageResId), onMessageClickListener);
    }

    /**
     * Clears the progress dialog and loading state first, then shows exactly one message, checked
     * in this order: HTTP 401, HTTP 500 and above, a parsed error response, a transport failure
     * without response, any other HTTP status, and finally a generic unknown error.
     */
    public void onError(RequestError error) {
        hideProgressDialog();
        setLoading(false);

        String message;

        // When there is no volley error or no network response, the dereference below throws and
        // is caught, so such errors fall through to the checks after this block.
        try {
            // 401 shows the unauthorized message and stops; 500 or higher also sends the details
            // through logCocosoftError. Other codes, such as 404, continue below.
            if (error.getVolleyError().networkResponse.statusCode == 401) {
                showError(R.string.error_unauthorized);
                return;
            } else if (error.getVolleyError().networkResponse.statusCode >= 500) {
                showError(R.string.error_message_cocosoft_internal_server_error);
                logCocosoftError(error);
                return;
            }
        } catch (Exception e) {
            // dont't handle this, as we don't have a proper request anyway, so these
            // handling is wrong then...
        }

        if (error.getCocosoftErrorResponse() != null) {
            message = error.getCocosoftErrorResponse().getMessage();
            // The success code is mapped to a string resource, with -1 meaning no mapping.
            // Example: an unmapped code with a null server message shows "Unknown success code: "
            // followed by the code.
            int resId = Tools.getMessageResIdForSuccesscode(this, error.getCocosoftErrorResponse().getSuccessCode());
            if (resId != -1) {
                message = getString(resId);
                showError(message);
            } else {
                if (message!=null) {
                    showError(message);
                } else
                    showError("Unknown success code: " + error.getCocosoftErrorResponse().getSuccessCode());
            }

        } else if (error.getVolleyError() != null) {
            VolleyError volleyError = error.getVolleyError();
            // No HTTP response at all: if the device reports being online the message is a
            // timeout, otherwise the no-connection message with a settings action.
            if (volleyError.networkResponse == null) {
                if (GeneralTools.isOnline(this)) {
                    showError(R.string.error_message_cocosoft_timeout);
                } else {
                    showNoInternetConnectionError();
                }
            } else {
                // {0} in the resource receives the status code, e.g. 404 when no error body was
                // parsed.
                message = MessageFormat.format(getString(R.string.error_unknown_network_response), volleyError.networkResponse.statusCode);
                showError(message);
            }
        } else {
            message = getString(R.string.error_unknown);
            showError(message);
        }
    }

    /**
     * The snackbar action opens the system settings screen so the user can turn a connection on.
     */
    public void showNoInternetConnectionError() {
        showError(R.string.error_no_internet_connection_message, R.string.error_no_internet_connection_action_title, new SnackBar.OnMessageClickListener() {
            @Override
            public void onMessageClick(Parcelable parcelable) {
                startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        });
    }

    private void hideKeyboard() {
        // Uses the focused view's token; with no focused view the keyboard is left as it is.
        // showMessage calls this before every snackbar.
        View v = getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Attaches the request URL, HTTP method and every response header as Crashlytics keys, then
     * logs an exception whose message reads method, " on ", URL, " returned ", status code. Any
     * exception, for example from a missing network response, stops the rest silently, and keys
     * set before that point stay set.
     */
    public void logCocosoftError(RequestError requestError) {
        try {
            log("start logging cocosoft error!");

            VolleyError volleyError = requestError.getVolleyError();
            NetworkResponse networkResponse = volleyError.networkResponse;

            // logCocosoftError to fabric
            Map<String, String> headers;

            enrichCrashlytics("invers-url", requestError.getUrl());
            enrichCrashlytics("invers-method", requestError.getMethod());

            headers = networkResponse.headers;
            // Header names are used directly as key names, so the same header from a later request
            // overwrites the earlier value.
            for(Map.Entry headerEntry : headers.entrySet()) {
                enrichCrashlytics((String) headerEntry.getKey(), (String) headerEntry.getValue());
            }

            logCocosoftError(requestError.getMethod() + " on " + requestError.getUrl() + " returned " + networkResponse.statusCode);

        } catch (Exception e) {
            // fail-safe
        }
    }

    /**
     * Always logs locally; a CocosoftInternalErrorException is reported only when useCrashlytics
     * allows, with Fabric initialised first if needed.
     */
    public void logCocosoftError(String errorMessage) {
        log("CocosoftError: " + errorMessage);
        if (useCrashlytics()) {
            initCrashlyticsIfNecessary();
            Crashlytics.logException(new CocosoftInternalErrorException(errorMessage));
        }
    }

    public void showError(String errorMessage, String actionMessage, SnackBar.OnMessageClickListener onMessageClickListener) {
        showMessage(errorMessage, (short) 3500, SnackBar.Style.ALERT, actionMessage, onMessageClickListener);
    }

    public void showError(String errorMessage, short duration, String actionMessage, SnackBar.OnMessageClickListener onMessageClickListener) {
        showMessage(errorMessage, duration, SnackBar.Style.ALERT, actionMessage, onMessageClickListener);
    }

    public void showInfo(int messageResId) {
        showInfo(getString(messageResId));
    }

    public void showInfo(String message) {
        showMessage(message, (short) 3500, SnackBar.Style.INFO, null, null);
    }

    /**
     * Shared by all showError and showInfo variants. The keyboard is hidden first; the style then
     * picks one of two colour pairs, ALERT using the error colours and DEFAULT, CONFIRM and INFO
     * the info colours.
     */
    public void showMessage(String message, short duration, SnackBar.Style style, String actionMessage, SnackBar.OnMessageClickListener onMessageClickListener) {
        hideKeyboard();

        SnackBar.Builder b = new SnackBar.Builder(this).withMessage(message).withStyle(style);
        switch (style) {
            case ALERT:
                b.withBackgroundColorId(R.color.snackbar_error_back).withTextColorId(R.color.snackbar_error_text);
                break;
            case DEFAULT:
            case CONFIRM:
            case INFO:
                b.withBackgroundColorId(R.color.snackbar_info_back).withTextColorId(R.color.snackbar_info_text);
                break;
        }
        // Duration and click listener are applied only together with an action text, so without
        // both the snackbar keeps the builder's default duration and the duration argument is not
        // used.
        if (actionMessage != null && onMessageClickListener != null)
            b = b.withActionMessage(actionMessage).withDuration(duration).withOnClickListener(onMessageClickListener);

        b.show();
    }


    public Profile getProfile() {
        return CacheAdapter.getProfile(this);
    }

    /**
     * Deleted customers are removed from the profile's own customer list before it is cached, so
     * the profile stored here holds none of them.
     */
    public void setProfile(Profile profile) {
        removeDeletedCustomersFromList(profile, profile.getCustomers());
        CacheAdapter.setProfile(this, profile);
    }

    /**
     * Two passes: customers in state Deleted are collected first and then removed with removeAll,
     * which avoids changing the list while iterating it; the list must support removal. Finding
     * any reports one error with the systemuser id, and a failure while building that report is
     * ignored.
     */
    public void removeDeletedCustomersFromList(Profile profile, List<Customer> customers) {
        List<Customer> customersToDelete = new ArrayList<>();
        for (Customer cust : customers) {
            if (cust.getState() == CustomerState.Deleted)
                customersToDelete.add(cust);
        }
        if (!customersToDelete.isEmpty()) {
            try {
                logCocosoftError("Found deleted customer, systemuserId: " + profile.getSystemuser().getId());
            } catch (Exception e) {
            }
        }

        customers.removeAll(customersToDelete);
    }


    public Customer getSelectedCustomer() {
        return CacheAdapter.getSelectedCustomer(this);
    }

    /**
     * Sets the selected customer and returns if this customer is different from the previously selected customer
     */
    public boolean setSelectedCustomer(Customer selectedCustomer) {
        // selectedCustomer must not be null, because its id is read before anything else.
        enrichCrashlytics("lastUsedCustomerId", selectedCustomer.getId());
        boolean different = true;
        Customer oldCustomer = getSelectedCustomer();
        // With nothing selected before, the result is true; otherwise it relies on
        // Customer.equals, so an equal but distinct object counts as unchanged.
        if (oldCustomer != null) {
            different = ! oldCustomer.equals(selectedCustomer);
        }
        CacheAdapter.setSelectedCustomer(this, selectedCustomer);
        // remember it as default customer
        PreferenceAdapter.setDefaultCustomerId(getSecurePreferences(), selectedCustomer.getId());
        return different;
    }


    // hiding keyboard etc

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        View v = getCurrentFocus();

        // Only UP and MOVE events count, and only while an EditText whose class is not from
        // android.webkit has focus; the event is passed on to super in every case, so touches
        // still reach their targets.
        if (v != null && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE)
                && v instanceof EditText && !v.getClass().getName().startsWith("android.webkit.")) {
            int scrcoords[] = new int[2];
            v.getLocationOnScreen(scrcoords);
            // Converts the raw screen position into the coordinate space of the view's parent: the
            // view's on-screen origin is subtracted and its left/top offset added back. Example:
            // view at screen x 100 with left 20, touch at raw x 90 gives 90 + 20 - 100 = 10, which
            // is left of 20, so the keyboard closes.
            float x = event.getRawX() + v.getLeft() - scrcoords[0];
            float y = event.getRawY() + v.getTop() - scrcoords[1];

            if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom() )
                hideKeyboard(this);
        }
        return super.dispatchTouchEvent(event);
    }


    public ProviderConfiguration getProviderConfiguration() {
        if (providerConfiguration == null)
            providerConfiguration = CacheAdapter.getProviderConfiguration(this);
        return providerConfiguration;
    }

    /**
     * Writes only to the cache; the field already memoised by getProviderConfiguration is not
     * replaced, so this instance keeps returning the object it loaded first.
     */
    public void setProviderConfiguration(ProviderConfiguration providerConfiguration) {
        CacheAdapter.setProviderConfiguration(this, providerConfiguration);
    }

    public ArrayList<Reservation> getReservations() {
        return CacheAdapter.getReservations(this);
    }

    public void setReservations(ArrayList<Reservation> reservations) {
        CacheAdapter.setReservations(this, reservations);
    }

    /**
     * Relies on Reservation.equals to find an existing entry: a match is replaced at its index and
     * written back without re-sorting, while a new reservation goes through addReservation, which
     * sorts.
     */
    public void saveReservation(Reservation reservation) {
        ArrayList<Reservation> reservations = getReservations();
        if (reservations.contains(reservation)) {
            int index = reservations.indexOf(reservation);
            reservations.set(index, reservation);
            setReservations(reservations);
        } else
            addReservation(reservation);
    }

    /**
     * Appends and stores, after which sortReservations reads the list from the cache again, orders
     * it and stores it once more.
     */
    public void addReservation(Reservation reservation) {
        ArrayList<Reservation> reservations = getReservations();
        reservations.add(reservation);

        CacheAdapter.setReservations(this,  reservations);
        sortReservations();
    }

    public void removeReservation(Reservation reservation) {
        ArrayList<Reservation> reservations = getReservations();
        reservations.remove(reservation);
        setReservations(reservations);
    }

    /**
     * Descending by until time, so the reservation that ends latest comes first. Example: ends at
     * 18:00 and 12:00 are ordered 18:00, 12:00. Every reservation needs a non-null until time for
     * compareTo.
     */
    public void sortReservations() {
        ArrayList<Reservation> reservations = getReservations();

        Collections.sort(reservations, new Comparator<Reservation>() {
            @Override
            public int compare(Reservation lhs, Reservation rhs) {
                return rhs.getUntilUtc().compareTo(lhs.getUntilUtc());
            }
        });
        setReservations(reservations);
    }

    public void paintIconInView(View image) {
        ViewTools.paintImageInView(image, getResources().getColor(R.color.main_icon));
    }

    public void paintInfoBubble(View image) {
        ViewTools.paintImageInView(image, getResources().getColor(R.color.info_bubble));
    }

    public void paintIconInFAB(View image) {
        ViewTools.paintImageInView(image, getResources().getColor(R.color.fab_front));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // For home with useHomeAsBack true the back action runs and true is returned; otherwise
        // home falls through to default and super decides, as for every other item.
        boolean superReturn = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                if (useHomeAsBack()) {
                    // if true use home button to go back to the previous activity -> finish this activity
                    onBackPressed();
                    return true;
                }
            default:
                superReturn = super.onOptionsItemSelected(item);
                break;
        }
        return superReturn;
    }

    /**
     * The currency symbol comes from the provider configuration.
     */
    public String formatMoneyAmount(double amount) {
        return Tools.formatMoneyAmount(amount, getProviderConfiguration().getCurrencySymbol());
    }

    /**
     * Parsed once per instance. A missing JSON or a parse error leaves an empty list, and that
     * empty list is kept, so later calls do not try again.
     */
    public ArrayList<Layer> getLayers() {
        if (layers==null) {
            String layersJSONString = Tools.loadLayersJSON(this);
            ArrayList<Layer> parsedLayers = new ArrayList<>();
            if (layersJSONString!=null) {
                try {
                    parsedLayers = GetRuntimeConfigurationRequest.gson.fromJson(layersJSONString, new TypeToken<ArrayList<Layer>>(){}.getType());
                } catch (Exception e) {
                }
            }
            layers = parsedLayers;
        }
        return layers;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // NOTE: delegate the permissionChecker callbacks to Nammu
        Nammu.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Records the action for crash reports first, then ignores null items and items whose value is
     * null or empty. The value is read by type as a URL, a mail recipient or a phone number.
     */
    public void onAdditionalContentClicked(final AdditionalContent additionalContentItem) {

        setLastUIAction("onAdditionalContentClicked");

        if (additionalContentItem == null)
            return;

        if (additionalContentItem.getValue() == null || additionalContentItem.getValue().isEmpty())
            return;

        switch (additionalContentItem.getType()) {
            case URL:
                String url = additionalContentItem.getValue();
                // Any opening mode other than an explicit internal one, null included, opens the
                // URL outside the app through openURL.
                if(additionalContentItem.getOpeningMode() == null
                        || additionalContentItem.getOpeningMode() != AdditionalContent.OpeningMode.internal)
                    openURL(url);
                else {
                    // openURLInternal
                    if (additionalContentItem.getCameraPermissionMode() == null
                            || additionalContentItem.getCameraPermissionMode() == AdditionalContent.CameraPermissionMode.unused) {
                        openURLInternal(Tools.getTitleForAdditionalContent(AbstractWebserviceActivity.this, additionalContentItem), additionalContentItem.getValue());
                    } else {
                        // Camera and both storage permissions are requested together through
                        // Nammu, which receives the result via onRequestPermissionsResult.
                        Nammu.askForPermission(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, new PermissionCallback() {
                            @Override
                            public void permissionGranted() {
                                openURLInternal(Tools.getTitleForAdditionalContent(AbstractWebserviceActivity.this, additionalContentItem), additionalContentItem.getValue());
                            }

                            @Override
                            public void permissionRefused() {
                                // Optional mode still opens the page and only warns with a toast;
                                // any other mode keeps the page closed and offers a snackbar
                                // action that opens this app's system settings.
                                if (additionalContentItem.getCameraPermissionMode() == AdditionalContent.CameraPermissionMode.optional) {
                                    openURLInternal(Tools.getTitleForAdditionalContent(AbstractWebserviceActivity.this, additionalContentItem), additionalContentItem.getValue());
                                    Toast.makeText(AbstractWebserviceActivity.this, R.string.warning_camera_permission_missing, Toast.LENGTH_SHORT).show();
                                } else {
                                    showError(R.string.warning_camera_permission_missing, R.string.general_settings, new SnackBar.OnMessageClickListener() {
                                        @Override
                                        public void onMessageClick(Parcelable token) {
                                            openInstalledAppDetails();
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
                break;
            // Returns straight away, while PHONE breaks out of the switch; both end the method the
            // same way.
            case EMAIL:
                String recipient = additionalContentItem.getValue();
                openMailApp(recipient);
                return;
            case PHONE:
                String number = additionalContentItem.getValue();
                callPhoneNumber(number);
                break;
        }


    }

    /**
     * Toggles an info text between expanded and two lines. If ViewTools.isMarqueed reports true,
     * maxLines animates to 40 over 200 ms; otherwise, only when the shared flag says it was
     * expanded, it animates back to 2. Views that are not TextViews are ignored.
     */
    public void onAddInfoClicked(View view) {
        if(view instanceof TextView) {
            final TextView tv_addInfo = (TextView) view;
            if(ViewTools.isMarqueed(tv_addInfo)) {

                ObjectAnimator animation = ObjectAnimator.ofInt(tv_addInfo, "maxLines", 40);
                animation.setDuration(200).start();
                addInfoExpanded = true;

            } else {
                if(addInfoExpanded) {

                    ObjectAnimator animation = ObjectAnimator.ofInt(tv_addInfo, "maxLines", 2);
                    animation.setDuration(200).start();
                    addInfoExpanded = false;

                }
            }

        }
    }

    public void loadImage(ImageView ivImage) {
        // implement image loading...
    }

    public void onCircleImageClicked(View view) {
        // Create and show the dialog.
        ImageDialogFragment fragment = new ImageDialogFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        fragment.show(ft, "image");
    }

    /**
     * The provider's contact phone number wins; the callcenter_number string resource is used when
     * the configuration, its contact information or the number is null.
     */
    public String getCallcenterNumber() {
        String number;
        ProviderConfiguration config = getProviderConfiguration();
        if (config != null && config.getContactInformation() != null) {
            number = config.getContactInformation().getPhoneNumber();
            if (number != null)
                return number;
        }
        number = getString(R.string.callcenter_number);
        return number;
    }


    public void onCallcenterButtonClicked() {
        callPhoneNumber(getCallcenterNumber());
    }

    /**
     * Opens the dialer with the number filled in rather than placing the call; if no app handles
     * ACTION_DIAL, nothing happens and no message is shown.
     */
    public void callPhoneNumber(String number) {
        Intent i = new Intent(Intent.ACTION_DIAL);
        i.setData(Uri.parse("tel:" + number));
        if (i.resolveActivity(getPackageManager()) != null)
            startActivity(i);
    }

    /**
     * Entry point before starting or ending a reservation. Cached definitions skip the network;
     * otherwise a progress dialog is shown, definitions are requested, cached per reservation id
     * and handed on. Either way onQuestionDefinitionsLoaded hides the progress dialog and decides
     * what comes next.
     */
    public void loadAndShowQuestionDefinitions(final Reservation reservation, final StartEndReservationActivity.Command command) {

        // first check if we have them cached
        if (!CacheAdapter.containsQuestionDefinitions(this, reservation.getId())) {
            showProgressDialog(R.string.general_please_wait);
            // firstly load question definitions
            GetQuestionDefinitions request = new GetQuestionDefinitions(this, reservation.getId(), Locale.getDefault()) {
                @Override
                public void deliverRequestError(RequestError requestError) {
                    // if 404, we can start
                    if (requestError.getVolleyError() != null && requestError.getVolleyError().networkResponse != null && requestError.getVolleyError().networkResponse.statusCode == 404) {
                        // HTTP 404 is read as no definitions for this reservation, so the flow
                        // continues; nothing is cached in that case, so a later call asks the
                        // server again. Other failures go to onError.
                        AbstractWebserviceActivity.this.onQuestionDefinitionsLoaded(reservation, command);
                    } else
                        AbstractWebserviceActivity.this.onError(requestError);
                }

                @Override
                protected void deliverResponse(ArrayList<QuestionDefinition> response) {
                    CacheAdapter.addQuestionDefinitions(AbstractWebserviceActivity.this, reservation.getId(), response);
                    AbstractWebserviceActivity.this.onQuestionDefinitionsLoaded(reservation, command);
                }
            };
            addRequestToQueue(request);
        } else {
            AbstractWebserviceActivity.this.onQuestionDefinitionsLoaded(reservation, command);
        }

    }

    /**
     * Picks ask times by command: start uses questions due before PIN entry and before key
     * withdrawal, anything else those due after the trip. With none, onQuestionsAnswered gets an
     * empty list right away, the same hook the QuestionActivity result reaches, so subclasses
     * continue in one place.
     */
    private void onQuestionDefinitionsLoaded(Reservation reservation, StartEndReservationActivity.Command command) {
        ArrayList<QuestionAskTime> times = new ArrayList<>();
        if(command == StartEndReservationActivity.Command.start) {
            times.add(QuestionAskTime.BeforeInputOfPin);
            times.add(QuestionAskTime.BeforeKeyWithdrawal);
        } else {
            times.add(QuestionAskTime.AfterEndOfTrip);
        }
        ArrayList<QuestionDefinition> questions = CacheAdapter.getQuestionDefinitions(this, reservation.getId(), times);

        hideProgressDialog();
        if(questions.isEmpty()) {
            // no questions exists, so call the onAnsweredQuestions
            onQuestionsAnswered(new ArrayList<QuestionDefinitionAdapter.QuestionAnswerTemp>());
        } else {
            // We start the QuestionActivity
            Intent i = new Intent(this, QuestionActivity.class);
            // Reservation, command and questions travel together in the dataWrapper extra.
            QuestionActivityDataWrapper dataWrapper = new QuestionActivityDataWrapper(reservation, command, questions);
            i.putExtra("dataWrapper", dataWrapper);
            startActivityForResult(i, REQUEST_ANSWER_QUESTIONS);
            useNextTransition();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result codes are the ones QuestionActivity and
        // CustomerSelectionActivity set. Any other request or result code goes to super, including
        // a cancelled result whose data may be null.
        if (requestCode == REQUEST_ANSWER_QUESTIONS && resultCode == QuestionActivity.ANSWERS_SENT) {
            // The answers come back as a parcelable list under the key answers.
            ArrayList<QuestionDefinitionAdapter.QuestionAnswerTemp> answeredQuestions = data.getParcelableArrayListExtra("answers");
            onQuestionsAnswered(answeredQuestions);
        } else if (requestCode == REQUEST_CODE_CUSTOMER_SELECTION && resultCode == CustomerSelectionActivity.RESULT_CUSTOMER_SELECTED) {
            // The chosen customer comes back serialized under the key selected_customer.
            Customer selectedCustomer = (Customer) data.getSerializableExtra("selected_customer");
            onCustomerSelected(selectedCustomer);
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    public void onQuestionsAnswered(ArrayList<QuestionDefinitionAdapter.QuestionAnswerTemp> answeredQuestions) {
        // to be implemented in subclass!
    }

    /**
     * Crashlytics stays off in debug builds whatever the runtime configuration says.
     */
    public boolean useCrashlytics() {
        return !isDebugging() && getRuntimeConfiguration().getAnalyticsConfiguration().getEnableCrashlytics();
    }

    // geo fences

    public void loadGeoFence(Integer locationId) {
        HashSet<Integer> locationIds = new HashSet<>();
        locationIds.add(locationId);
        loadGeoFences(locationIds);
    }

    /**
     * Only ids without a cached fence are requested, as one comma-separated list. Example: ids 3
     * and 7 with 7 cached send "3"; if all are cached, onGeoFencesReady runs at once and
     * synchronously. The error callback is empty, so a failed request calls neither onError nor
     * onGeoFencesReady.
     */
    public void loadGeoFences(HashSet<Integer> locationIds) {
        // only request the geo fences that are not cached yet
        HashSet<Integer> uncachedLocationIds = new HashSet<>();
        for (Integer locationId : locationIds) {
            if (!CacheAdapter.containsGeoFence(this, locationId))
                uncachedLocationIds.add(locationId);
        }
        String locationIdsString = TextUtils.join(",", uncachedLocationIds);
        if (locationIdsString.isEmpty()) {
            onGeoFencesReady();
        } else {
            GetGeoFences request = new GetGeoFences(this, locationIdsString) {
                @Override
                public void deliverRequestError(RequestError requestError) {
                }

                @Override
                protected void deliverResponse(ListResponse<FeatureCollection> response) {
                    AbstractWebserviceActivity.this.onGeoFencesLoaded(response.getListData());
                }
            };
            addRequestToQueue(request);
        }
    }

    /**
     * CacheAdapter.addGeoFences runs on a new background thread, and onGeoFencesReady is posted to
     * the UI thread only after it returns, so the fences are cached by the time subclasses react.
     */
    public void onGeoFencesLoaded(final ArrayList<FeatureCollection> featureCollections) {
        // cache the geo fences in the background, then notify on the ui thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                CacheAdapter.addGeoFences(featureCollections);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onGeoFencesReady();
                    }
                });
            }
        }).start();
    }

    public void onGeoFencesReady() {
        // to be implemented in subclass
    }

    /**
     * Paints the fence and fits the camera to it with 200 px padding within the screen size,
     * widened to include includingPoint when given. If nothing was painted or the polygon has no
     * points, the camera instead centres on includingPoint at the configured item zoom, which then
     * needs a non-null point.
     */
    public void paintGeoFenceAndZoomToIt(int locationId, GoogleMap googleMap, LatLng includingPoint) {
        LatLngBounds bounds = getLatLngBoundsFromPolygon(paintGeoFence(locationId, googleMap));
        if (bounds != null) {
            if (includingPoint != null)
                bounds = bounds.including(includingPoint);
            Point screenSize = getScreenSize();
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, screenSize.x, screenSize.y, 200);
            googleMap.moveCamera(cameraUpdate);
        } else {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(includingPoint, getResources().getInteger(R.integer.map_zoom_for_item));
            googleMap.moveCamera(cameraUpdate);
        }
    }

    /**
     * Returns null for a missing or empty polygon, because LatLngBounds.Builder.build throws when
     * no point was included.
     */
    public LatLngBounds getLatLngBoundsFromPolygon(Polygon polygon) {
        if (polygon == null || polygon.getPoints().isEmpty())
            return null;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng point : polygon.getPoints()) {
            builder.include(point);
        }
        return builder.build();
    }

    /**
     * Any exception while creating or adding the polygon is printed and turned into null, which
     * paintGeoFenceAndZoomToIt treats as no fence.
     */
    public Polygon paintGeoFence(int locationId, GoogleMap googleMap) {
        try {
            return googleMap.addPolygon(createGeoFencePolygonOptionsForLocation(locationId));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null when the location has no cached collection or no feature list. Only the first
     * feature is used: its outer ring is the outline and each non-empty inner ring becomes a hole;
     * stroke colour, stroke width truncated to int and fill colour come from the map
     * configuration.
     */
    public PolygonOptions createGeoFencePolygonOptionsForLocation(Integer locationId) {
        log("createGeoFencePolygonOptionsForLocation start");
        FeatureCollection fc = CacheAdapter.getGeoFence(this, locationId);
        log("createGeoFencePolygonOptionsForLocation fc loaded");
        if (fc == null || fc.getFeatures() == null)
            return null;

        Feature feature = fc.getFeatures().get(0);
        ArrayList<LatLng> outerPoints = feature.getGeometry().getPolygonOuterPoints();
        PolygonOptions options = new PolygonOptions().addAll(outerPoints)
                .strokeColor(getRuntimeConfiguration().getMapConfiguration().getGeoFenceStrokeColor())
                .strokeWidth(getRuntimeConfiguration().getMapConfiguration().getGeoFenceStrokeWidth().intValue())
                .fillColor(getRuntimeConfiguration().getMapConfiguration().getGeoFenceFillColor());
        for (ArrayList<LatLng> holePoints : feature.getGeometry().getPolygonInnerPoints()) {
            if (!holePoints.isEmpty())
                options.addHole(holePoints);
        }
        return options;
    }

    @Override
    public void finish() {
        // Cancelling here as well as in onDestroy stops tagged requests as soon as the activity
        // starts finishing; any exception is ignored.
        try {
            getVolleySingleton().cancelRequests(this);
        } catch (Exception e) {
        }
        super.finish();
    }

    /**
     * Reservations currently in use, delayed or not, open DriveActivity; all others open
     * ReservationDetailActivity with the just-created and start-direct flags. A positive
     * requestCode starts it for a result, 0 or below starts it plainly, and with finish true this
     * activity finishes after the launch.
     */
    public void showReservationDetails(Reservation reservation, boolean justCreated, boolean startDirect, int requestCode, boolean finish) {

        Intent i;

        if (reservation.getUsageState() == UsageStateType.CurrentlyInUse || reservation.getUsageState() == UsageStateType.CurrentlyInUseAndDelayed) {
            i = new Intent(AbstractWebserviceActivity.this, DriveActivity.class);
            i.putExtra(DriveActivity.EXTRA_RESERVATION, reservation);
        } else {
            i = new Intent(AbstractWebserviceActivity.this, ReservationDetailActivity.class);
            i.putExtra("reservation", reservation);
            i.putExtra("just_created", justCreated);
            i.putExtra("startDirect", startDirect);
        }

        if (requestCode > 0) {
            startActivityForResult(i, requestCode);
        } else {
            startActivity(i);
        }

        if (finish)
            finish();
        useNextTransition();
    }


    public void colorizeButton(AppCompatButton btn, int backgroundColorId, int textColorId) {
        // An empty state array matches every state, so this single colour tints the button in all
        // states.
        android.content.res.ColorStateList csl = new android.content.res.ColorStateList(new int[][]{new int[0]}, new int[]{getResources().getColor(backgroundColorId)});
        btn.setSupportBackgroundTintList(csl);
        btn.setTextColor(getResources().getColor(textColorId));
    }

    public void colorizeButton(AppCompatButton btn, int backgroundColorId) {
        android.content.res.ColorStateList csl = new android.content.res.ColorStateList(new int[][]{new int[0]}, new int[]{getResources().getColor(backgroundColorId)});
        btn.setSupportBackgroundTintList(csl);
    }




    /**
     * Maps the number of available customers: exactly 1 hides selection, up to
     * CUSTOMER_SPINNER_MAX (5) uses a spinner, more opens an activity. Example: 3 gives spinner
     * and 6 gives activity, while 0 also gives spinner.
     */
    public CustomerSelectionMode getCustomerSelectionMode() {
        return getProfile().getAvailableCustomers() == 1 ? CustomerSelectionMode.gone :
                getProfile().getAvailableCustomers() <= CUSTOMER_SPINNER_MAX ?
                        CustomerSelectionMode.spinner : CustomerSelectionMode.activity;
    }

    public void onCustomerSelected(Customer selectedCustomer) {
    }

    /**
     * To be called by subclasses
     */
    public void setupCustomerSpinner(Spinner spinner, boolean darkMode, boolean withAllCustomers) {
        // Builds the adapter from the profile's customers. With withAllCustomers the placeholder
        // goes first and is selected; otherwise the cached selected customer's position is
        // selected without animation. The listener forwards every selection, the placeholder with
        // id -1 included, to onCustomerSelected.
        log("setupCustomerSpinner");
        final CustomerAdapter customerAdapter = new CustomerAdapter(this, getProfile().getCustomers(), darkMode);
        if(withAllCustomers) {
            // add a dummy at index 0 with Id -1 that indicates "all customers in one cluster"
            Customer dummy = new Customer(ALL_CUSTOMERS_CUSTOMER_ID, getString(R.string.customers_all_customers));
            customerAdapter.addCustomer(0, dummy);
        }

        spinner.setAdapter(customerAdapter);
        if (withAllCustomers)
            spinner.setSelection(0);
        else
            spinner.setSelection(customerAdapter.getPosition(getSelectedCustomer()), false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onCustomerSelected(customerAdapter.getItem(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public void openURLInternal(String title, String url) {
        Intent i = new Intent(this, WebViewActivity.class);
        i.putExtra("title", title);
        i.putExtra("url", url);
        startActivity(i);
        useNextTransition();
    }

    /**
     * The result returns through onActivityResult to onCustomerSelected; the flag only chooses the
     * transition animation.
     */
    public void showCustomerSelectionActivity(boolean useNextTransition) {
        Intent i = new Intent(this, CustomerSelectionActivity.class);
        startActivityForResult(i, REQUEST_CODE_CUSTOMER_SELECTION);

        if (useNextTransition)
            useNextTransition();
        else
            useSlideUpTransition();
    }

    /**
     * Subject is the configured start subject, or the app name when it is empty. Body is the
     * configured content if not null, then blank lines, then the app version with REST and base
     * versions and the Android release, each on its own line.
     */
    public void sendDefaultMail(String mail) {
        String emailSubject = getRuntimeConfiguration().getNavigationMenuConfiguration().getStartEmailSubject();
        if (emailSubject.isEmpty())
            emailSubject = getString(R.string.app_name);
        String emailText = "";
        if (getRuntimeConfiguration().getNavigationMenuConfiguration().getStartEmailContent() != null)
            emailText += getRuntimeConfiguration().getNavigationMenuConfiguration().getStartEmailContent();
        emailText += "\n\n";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            emailText += "\nApp Version: " + version + " (" + getString(R.string.rest_version_name) + "-" + getString(R.string.base_booking_app_version_name) + ")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        emailText += "\nAndroid Version: " + Build.VERSION.RELEASE;

        openMailApp(mail, emailSubject, emailText);
    }

    public boolean isMultiprovider() {
        return getResources().getBoolean(R.bool.multiprovider);
    }

    /**
     * Read from a boolean resource, so it is fixed per build; it decides the log level,
     * Crashlytics use and Fabric initialisation.
     */
    public boolean isDebugging() {
        return getResources().getBoolean(R.bool.debug);
    }



    /**
     * Stored under last_ui_action so a crash report shows the most recent recorded action; errors
     * are printed, not thrown.
     */
    public void setLastUIAction(String action) {
        try {
            enrichCrashlytics("last_ui_action", action);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing unless useCrashlytics is true and both key and value are non-null. Boolean,
     * Double, Float and Integer use the typed setters; anything else, a Long included, is stored
     * as its toString text.
     */
    public void enrichCrashlytics(String key, Object value) {
        if (useCrashlytics() && key != null && value!=null) {
            initCrashlyticsIfNecessary();
            if (value instanceof Boolean)
                Crashlytics.setBool(key, (Boolean) value);
            else if (value instanceof Double)
                Crashlytics.setDouble(key, (Double) value);
            else if (value instanceof Float)
                Crashlytics.setFloat(key, (Float) value);
            else if (value instanceof Integer)
                Crashlytics.setInt(key, (Integer) value);
            else Crashlytics.setString(key, value.toString());
        }
    }

    /**
     * Fabric is started at most once per process, with Crashlytics and Answers, and never in debug
     * builds.
     */
    private void initCrashlyticsIfNecessary() {
        if (!Fabric.isInitialized() && !isDebugging())
            Fabric.with(this, new Crashlytics(), new Answers());
    }

    /**
     * Records onBackPressed as the last UI action before the normal back handling runs.
     */
    @Override
    public void onBackPressed() {
        setLastUIAction("onBackPressed");
        super.onBackPressed();
    }

    /**
     * Asked in onCreate, before super.onCreate, to choose the theme with or without action bar, so
     * implementations cannot rely on state set up later.
     */
    public abstract StyleType getStyleType();


    public String formatDateOnly(Date date) {
        return formatDateOnly(new DateTime(date));
    }

    public String formatDateOnly(DateTime date) {
        return Tools.formatDateOnly(this, date);
    }


    /**
     * Called for each network request; a request is reported only when slow-request logging is
     * enabled and its time reaches the threshold. Example: with a 3000 ms threshold, a 3500 ms
     * request is reported and a 2999 ms one is not. Errors reading the configuration are printed
     * and ignored.
     */
    @Override
    public void logNetworkRequest(int method, String url, long networkTimeInMilliseconds, boolean success) {
        try {
            if (getRuntimeConfiguration().getGeneralConfiguration().getEnableLoggingOfSlowRequests() &&
                    networkTimeInMilliseconds >= getRuntimeConfiguration().getGeneralConfiguration().getSlowRequestTime())
                logSlowNetworkRequest(method, url, networkTimeInMilliseconds, success);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the connection type and a fast-connection flag as keys before logging, so the report
     * carries the network situation of the slow request.
     */
    private void logSlowNetworkRequest(int method, String url, long networkTimeInMilliseconds, boolean success) {
        try {

            if (useCrashlytics()) {
                enrichCrashlytics("connectionMode", Connectivity.getCurrentConnectionMode(this).name());
                enrichCrashlytics("connectionFast", Connectivity.isConnectedFast(this));

                SlowRequestException ex = new SlowRequestException(method, url, networkTimeInMilliseconds, success);
                Crashlytics.logException(ex);
                log("logSlowNetworkRequest " + ex.getMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // trial

    public boolean isTrialPossible() {
        // True only when the trial_mode flag is set and both trial credential strings are
        // non-empty.
        String trialUsername = getString(R.string.trial_username);
        String trialPassword = getString(R.string.trial_password);
        return getResources().getBoolean(R.bool.trial_mode) && !trialUsername.isEmpty() && !trialPassword.isEmpty();
    }

    public void showLoginDialog(Bundle bundle) {
        LoginDialogFragment fragment = LoginDialogFragment.newInstance(bundle);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        fragment.show(ft, "login");
    }

    /**
     * Order matters: requests tagged with this activity are cancelled first, then the cached
     * request parameter gets the new login and is stored again, so requests queued afterwards
     * carry it.
     */
    public void onLoginSuccessful(Login login, final LoginDialogFragment loginDialogFragment) {
        this.loginDialogFragment = loginDialogFragment;
        // cancel all running requests, as the Login changed
        getVolleySingleton().cancelRequests(this);
        // change request parameter
        requestParameter = getRequestParameter();
        requestParameter.setLogin(login);
        CacheAdapter.setRequestParameter(AbstractWebserviceActivity.this, requestParameter);
    }


    /**
     * Errors from dismiss, such as after the activity's state was saved, are ignored.
     */
    public void hideLoginDialog() {
        if(loginDialogFragment != null) {
            try {
                loginDialogFragment.dismiss();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Checks the login held in the cached request parameter.
     */
    public boolean isInTrialMode() {
        return isTrialLogin(getRequestParameter().getLogin());
    }

    /**
     * The trial username is the resource value unless the runtime configuration enables custom
     * trial credentials and reports them valid, in which case its custom username is used. The
     * comparison is exact and case-sensitive, and the login's username must not be null.
     */
    public boolean isTrialLogin(Login login) {
        String trialUsername = getString(R.string.trial_username);
        if (getRuntimeConfiguration() != null && getRuntimeConfiguration().getGeneralConfiguration() != null
                && getRuntimeConfiguration().getGeneralConfiguration().getEnableCustomTrialCredentials()
                && getRuntimeConfiguration().getGeneralConfiguration().hasValidTrialCredentials()) {
            trialUsername = getRuntimeConfiguration().getGeneralConfiguration().getCustomTrialUsername();
        }

        return login.getUsername().equals(trialUsername);
    }

    /**
     * Loads login links from an asset file. A missing file or content of at most 10 characters
     * uses the default register and forgot-password links, each only when its URL resource is
     * non-empty and opened externally; a parse failure leaves an empty list.
     */
    public ArrayList<AdditionalContent> getAdditionalContentForLogin(AdditionalContentVisibility visibility) {
        String jsonString = Tools.loadAssetJSONString(this, "additionalValuesLogin.json");

        ArrayList<AdditionalContent> result = new ArrayList<>();
        if (jsonString==null || jsonString.length()<=10) {
            // load default registration
            String url = getString(R.string.register_url);
            if (!url.isEmpty())
                result.add(new AdditionalContent(getString(R.string.login_register), AdditionalContentType.URL, url, AdditionalContent.OpeningMode.external));
            url = getString(R.string.forgot_password_url);
            if (!url.isEmpty())
                result.add(new AdditionalContent(getString(R.string.login_forgot_password), AdditionalContentType.URL, url, AdditionalContent.OpeningMode.external));
        } else {
            try {
                result = GetRuntimeConfigurationRequest.gson.fromJson(jsonString, new TypeToken<ArrayList<AdditionalContent>>(){}.getType());
            } catch (Exception e) {
            }
        }

        // Items are kept only if their visibility is always or equals the requested one; they are
        // collected first and removed afterwards so the list is not changed while iterating.
        ArrayList<AdditionalContent> elementsToBeRemoved = new ArrayList<>();
        for (AdditionalContent item : result) {
            if (item.getVisibility() != AdditionalContentVisibility.always && item.getVisibility() != visibility) {
                elementsToBeRemoved.add(item);
            }
        }
        result.removeAll(elementsToBeRemoved);

        return result;
    }

    public void onLoginChanged() {
    }

    public void showEstimateDialog(CostEstimate estimate) {
        EstimateDialogFragment fragment = EstimateDialogFragment.newInstance(estimate);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        fragment.show(ft, "estimate");
    }

    public void showPriceInfoDialog(PriceInfo estimate) {
        // Without details no dialog is shown.
        if (estimate.getDetails() != null) {
            PriceInfoDialogFragment fragment = PriceInfoDialogFragment.newInstance(estimate);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            fragment.show(ft, "priceinfo");
        }
    }

    /**
     * Stops the loading indicator and asks for a mandatory comment; the dialog cannot be dismissed
     * by back or outside touches, only by OK with non-empty text or by Cancel, which calls
     * onCallcenterDialogCancelled.
     */
    public void showCallcenterCommentDialog(final ReservationOffer offer, String warnings) {
        AlertDialog.Builder alert = createAlertDialogBuilder();
        setLoading(false);

        alert.setTitle(R.string.book_callcentercomment_dialog_title);
        alert.setMessage(warnings);

        // Set an EditText view to get user input
        final AppCompatEditText input = new AppCompatEditText(this);
        input.setHint(R.string.book_callcentercomment_input_hint);
        int padding = getResources().getDimensionPixelSize(R.dimen.abc_dialog_padding_material);
        alert.setView(input, padding, 10, padding, 0);

        alert.setCancelable(false);

        // A null listener here only creates the button; its real click handler is attached in the
        // show listener.
        alert.setPositiveButton(android.R.string.ok, null);

        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                onCallcenterDialogCancelled(offer);
            }
        });

        final AlertDialog alertDialog = alert.create();
        // Override the positive button so the dialog stays open on empty input
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Dialog buttons exist only once the dialog is shown, which is why the override
                // sits in onShow; replacing the click listener also removes the automatic dismiss.
                Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        String value = input.getText().toString();
                        if (!value.isEmpty()) {
                            onCallcenterCommentEntered(offer, value);
                            alertDialog.dismiss();
                        }
                        else
                            Toast.makeText(AbstractWebserviceActivity.this, R.string.book_callcenter_error_message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        alertDialog.show();
    }

    @NonNull
    public AlertDialog.Builder createAlertDialogBuilder() {
        return new AlertDialog.Builder(this, getDialogStyle());
    }

    public void onCallcenterDialogCancelled(ReservationOffer offer) {
    }

    /**
     * Returns null when the offer has no warning check results. Otherwise the title resource is
     * followed by one line per warning, each starting with a newline and " -"; the summary entry
     * is removed first, first occurrence only. Example: two warnings besides summary give the
     * title plus two lines.
     */
    public String getWarningsForReservationOffer(ReservationOffer reservationOffer) {
        String message = null;
        ArrayList<CheckResult> warnings = reservationOffer.getCheckResultsForCheckResultType(CheckResultType.Warning);
        if (!warnings.isEmpty()) {
            message = getString(R.string.reservation_callcentercomment_title);

            warnings.remove(CheckResult.summary);
            for (CheckResult cr : warnings) {
                message += "\n" + " -";
                message += getString(Tools.getErrorStringRessourceIdForCheckResult(cr));
            }
        }
        return message;
    }

    public void onCallcenterCommentEntered(final ReservationOffer offer, String value) {
        // to be implemented in subclass
    }

    /**
     * False when the profile has no systemuser.
     */
    public boolean hasVCSRight() {
        Systemuser systemuser = getProfile().getSystemuser();
        return systemuser != null && systemuser.hasVirtualCardSwipeRight();
    }

    /**
     * A missing directions app becomes an error snackbar with a fixed English text.
     */
    public void startDirectionsViaIntent(LatLng target, DirectionsMode mode) {
        try {
            startDirectionsViaIntent(target.latitude, target.longitude, mode);
        } catch (NoAppFoundException e) {
            showError("No app found to handle directions");
        }
    }

    /**
     * Continue lets the load proceed and calls onContinue; open in browser hands the URL to
     * openURL, dismisses the dialog and calls onCancel; cancel cancels the load and calls
     * onCancel.
     */
    public void handleSslError(WebView view, final SslErrorHandler handler, final SslError error, final SSLErrorCallback callback) {
        AlertDialog.Builder builder = createAlertDialogBuilder();
        builder.setMessage(getString(R.string.webview_ssl_error_message))
                .setPositiveButton(getString(R.string.webview_ssl_error_button_continue), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.proceed();
                        callback.onContinue();
                    }
                })
                .setNeutralButton(getString(R.string.webview_ssl_error_button_open_in_browser), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        openURL(error.getUrl());
                        dialog.dismiss();
                        callback.onCancel();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                        callback.onCancel();
                    }
                });

        builder.show();
    }

    /**
     * Registration is delegated to MyApplication with the alias, and the callback receives the
     * outcome.
     */
    public void registerDeviceOnPushServer(String alias, org.jboss.aerogear.android.core.Callback<Void> callback) {
        log("registerDeviceOnPushServer - " + alias);
        MyApplication application = (MyApplication) getApplication();
        application.registerPush(alias, callback);
    }

    public void unregisterDeviceOnPushServer(org.jboss.aerogear.android.core.Callback<Void> callback) {
        MyApplication application = (MyApplication) getApplication();
        application.unregisterPush(callback);
    }


    // push

    @Override
    protected void onPause() {
        // Counterpart of onResume: from here on the background handler receives push messages.
        super.onPause();
          /*
        * Unregister MessageHandler (mListener), return to background handling if applicable
        */
        RegistrarManager.unregisterMainThreadHandler(this);
        RegistrarManager.registerBackgroundThreadHandler(PushBackgroundHandler.instance);
    }

    /**
     * MyApplication is told about every message before it is shown. The text comes from the alert
     * extra and the presentation-type extra picks snackbar, dialog or toast; a missing or unknown
     * value makes valueOf throw, which leaves the snackbar default.
     */
    @Override
    public void onMessage(Context context, Bundle bundle) {
        // first notify MyApplication


        MyApplication application = (MyApplication) getApplication();
        application.messageReceived(bundle);

        log("got message");

         /*
        * Get message and presentation-type from bundle
        */
        String message = bundle.getString("alert");

         /*
        * Look for how we need to present our message (SnackBar, Dialog or Toast)
        */
        PresentationType presentationType = PresentationType.SnackBar;
        try {
            String pt = bundle.getString("presentation-type");
            presentationType = PresentationType.valueOf(pt);
        } catch (Exception e) {
        }

        switch (presentationType) {
            case SnackBar:
                showInfo(message);
                break;
            case Dialog:
                showPushInfoDialog(bundle);
                break;
            case Toast:
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Exceptions from the logger are printed and ignored so logging never breaks a caller.
     */
    @Override
    public void log(String message) {
        try {
            Logger.d(message);
        } catch (Exception e) {
            // sometimes logging didn't work...
            e.printStackTrace();
        }
    }


    /**
     * The title is set only when the bundle has a title key; the message is the alert extra, and
     * OK just dismisses.
     */
    public void showPushInfoDialog(Bundle bundle) {
    /*
     * Create a AlertDialog object
     */
        AlertDialog.Builder builder = new AlertDialog.Builder(this, getDialogStyle());

    /*
     * Set title and message text
     */
        if (bundle.containsKey("title")) {
            String title = bundle.getString("title");
            builder.setTitle(title);
        }
        builder.setMessage(bundle.getString("alert"));

    /*
     * Creating a OK button
     */
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

    /*
     * Show the dialog
     */
        builder.show();
    }


    /**
     * Returns the screen size (x, y) for current screen.
     */
    @NonNull
    public Point getScreenSize() {
        // Fills the Point with the default display's size in pixels, which
        // paintGeoFenceAndZoomToIt uses to size the camera bounds.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

}
