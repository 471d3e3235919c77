package com.zendavio.basebookingapp.fragments;

import android.app.Fragment;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import com.android.volley.Request;
import com.github.mrengineer13.snackbar.SnackBar;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.zendavio.androidtools.ActivityTools;
import com.zendavio.androidtools.enums.DirectionsMode;
import com.zendavio.androidtools.misc.SecurePreferences;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.activities.MainActivity;
import com.zendavio.basebookingapp.configurations.AdditionalContent;
import com.zendavio.basebookingapp.configurations.RuntimeConfiguration;
import com.zendavio.basebookingapp.enums.CustomerSelectionMode;
import com.zendavio.basebookingapp.layers.Layer;
import com.zendavio.basebookingapp.layers.LayerElement;
import com.zendavio.basebookingapp.tools.MapLayout;
import com.zendavio.cocosoftrestapi.entities.CostEstimate;
import com.zendavio.cocosoftrestapi.entities.Customer;
import com.zendavio.cocosoftrestapi.entities.MapElement;
import com.zendavio.cocosoftrestapi.entities.Profile;
import com.zendavio.cocosoftrestapi.entities.ProviderConfiguration;
import com.zendavio.cocosoftrestapi.entities.RequestError;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.entities.c2_25.PriceInfo;
import com.zendavio.cocosoftrestapi.requests.RequestParameter;
import com.zendavio.cocosoftrestapi.session.Login;
import com.zendavio.cocosoftrestapi.session.VolleySingleton;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import org.joda.time.DateTime;

/**
 * Base Fragment class for all fragments that use the webservice.
 */
public abstract class AbstractWebserviceFragment extends Fragment {

  /**
   * Cached on first use by getParent; it stays null until the fragment is attached.
   */
  private AbstractWebserviceActivity parent;

  /**
   * Shows the login dialog in the activity
   *
   * @param args arguments passed on to the login dialog
   */
  public void showLoginDialog(Bundle args) {
    getParent().showLoginDialog(args);
  }

  public boolean isInTrialMode() {
    return getParent().isInTrialMode();
  }

  /**
   * Returns the parent activity as AbstractWebserviceActivity
   */
  public AbstractWebserviceActivity getParent() {
    // Every delegating method below goes through this check, so calling them while detached
    // dereferences null and throws.
    if (parent == null) {
      parent = (AbstractWebserviceActivity) getActivity();
    }
    return parent;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Sets the current fragment as active Fragment in the main activity
    AbstractWebserviceActivity parent = getParent();
    // Only MainActivity tracks an active fragment; in other activities nothing is registered.
    if (parent instanceof MainActivity) {
      MainActivity mainActivity = (MainActivity) parent;
      // Runs on every resume, so the fragment shown last always becomes the active one again.
      mainActivity.setActiveFragment(this);
    }
  }

  /**
   * Returns whether the app is in free floating only mode
   */
  public boolean isFreeFloatingOnly() {
    return getParent().isFreeFloatingOnly();
  }

  /**
   * Returns whether a trial is possible
   */
  public boolean isTrialPossible() {
    return getParent().isTrialPossible();
  }

  /**
   * Shows a progress dialog with the given string resource
   */
  public void showProgressDialog(int message) {
    getParent().showProgressDialog(message);
  }

  public void showProgressDialog(String message) {
    getParent().showProgressDialog(message);
  }

  public String formatRelativeDateTimeSpan(Date date) {
    return getParent().formatRelativeDateTimeSpan(date);
  }

  public void hideProgressDialog() {
    getParent().hideProgressDialog();
  }

  public SecurePreferences getSecurePreferences() {
    return getParent().getSecurePreferences();
  }

  public RuntimeConfiguration getRuntimeConfiguration() {
    return getParent().getRuntimeConfiguration();
  }

  public RequestParameter getRequestParameter() {
    return getParent().getRequestParameter();
  }

  public MapLayout getMapLayout() {
    return getParent().getMapLayout();
  }

  /**
   * The varargs array is passed on as is, so the activity sees the same extra key/value pairs.
   */
  public void logTimingEvent(String category, long value, String variable, String label, Pair<String, String> ... additional) {
    getParent().logTimingEvent(category, value, variable, label, additional);
  }

  public void logEvent(String category, String action, ClusterItem clusterItem, int distance) {
    getParent().logEvent(category, action, clusterItem, distance);
  }

  public String getMapElementEventLabelString(MapElement mapElement, int distance) {
    return getParent().getMapElementEventLabelString(mapElement, distance);
  }

  public String getLayerElementEventLabelString(LayerElement layerElement, int distance) {
    return getParent().getLayerElementEventLabelString(layerElement, distance);
  }

  public void logEvent(String category, String action, String label, Pair<String, String> ... additional) {
    getParent().logEvent(category, action, label, additional);
  }


  public boolean isDarkTheme() {
    return getParent().isDarkTheme();
  }

  /**
   * Returns the current VolleySingleton.
   */
  public VolleySingleton getVolleySingleton() {
    return getParent().getVolleySingleton();
  }

  /**
   * Adds the request to the request queue.
   */
  public void addRequestToQueue(Request<?> request) {
    getParent().addRequestToQueue(request);
  }

  /**
   * Uses the slide up transition for the next activity that will be started.
   */
  public void useSlideUpTransition() {
    getParent().useSlideUpTransition();
  }

  /**
   * Uses the slide down transition for the next activity that will be started.
   */
  public void useSlideDownTransition() {
    getParent().useSlideDownTransition();
  }

  /**
   * Use the slide left in transition for calling the next activity
   */
  public void useSlideLeftInTransition() {
    getParent().useSlideLeftInTransition();
  }


  public void useNextTransition() {
    getParent().useNextTransition();
  }

  /**
   * Use the back transition
   */
  public void useBackTransition() {
    getParent().useBackTransition();
  }

  /**
   * Sets the loading state view in the parent activity.
   *
   * @param loadingView view that contains an ProgressBar and a TextView as loading indicator
   */
  public void setLoadingView(View loadingView) {
    getParent().setLoadingView(loadingView);
  }

  /**
   * Sets the loading state view and the given invisibility state for this view in the parent activity.
   *
   * @param loadingView          view that contains an ProgressBar and a TextView as loading indicator
   * @param invisibilityState    {@link View#VISIBLE} or {@link View#GONE} or {@link View#INVISIBLE}.
   */
  public void setLoadingView(View loadingView, int invisibilityState) {
    getParent().setLoadingView(loadingView, invisibilityState);
  }

  public void addEditableView(View editableView) {
    getParent().addEditableView(editableView);
  }

  public void enableEditableViews(boolean enabled) {
    getParent().enableEditableViews(enabled);
  }


  /**
   * Shows/Hides the loading view that is defined for the current activity via {@link
   * AbstractWebserviceActivity#setLoadingView(View)} method.
   *
   * @param loading whether the loading state is shown
   */
  public void setLoading(boolean loading) {
    getParent().setLoading(loading);
  }

  /**
   * Shows an error using the parent activity with the given message id
   *
   * @param messageResId message contained in string resources
   */
  public void showError(int messageResId) {
    getParent().showError(messageResId);
  }

  /**
   * Shows an error using the parent activity with the given message
   *
   * @param message the message to be shown
   */
  public void showError(String message) {
    getParent().showError(message);
  }

  /**
   * Shows an error snackbar with the given error message and an action message
   *
   * @param messageResId       error message resource identifier
   * @param actionMessageResId button text resource identifier
   */
  public void showError(int messageResId, int actionMessageResId,
                        SnackBar.OnMessageClickListener onMessageClickListener) {
    getParent().showError(messageResId, actionMessageResId, onMessageClickListener);
  }

  /**
   * Shows an error snackbar with the given error message and an action message
   *
   * @param messageTextResId    error message resource identifier
   * @param duration         the time the snackbar remains visible
   * @param actionMessageResId button text resource identifier
   */
  public void showError(int messageTextResId, short duration, int actionMessageResId,
                        SnackBar.OnMessageClickListener onMessageClickListener) {
    getParent().showError(messageTextResId, duration, actionMessageResId, onMessageClickListener);
  }

  public void onError(RequestError requestError) {
    getParent().onError(requestError);
  }

  /**
   * Shows an error snackbar with the given error message and an actionMessage
   *
   * @param message               error message
   * @param actionMessage button text
   */
  public void showError(String message, String actionMessage, SnackBar.OnMessageClickListener onMessageClickListener) {
    getParent().showError(message, actionMessage, onMessageClickListener);
  }

  /**
   * Shows an error snackbar with the given error message and an actionMessage
   *
   * @param message    error message
   * @param duration      the time the snackbar remains visible
   * @param buttonMessage button text
   */
  public void showError(String message, short duration, String buttonMessage,
                        SnackBar.OnMessageClickListener onMessageClickListener) {
    getParent().showError(message, duration, buttonMessage, onMessageClickListener);
  }

  public void showInfo(int messageRes) {
    getParent().showInfo(messageRes);
  }

  public void showInfo(String message) {
    getParent().showInfo(message);
  }

  /**
   * Shows a snackbar with the given message
   *
   * @param message the message to be shown
   * @param duration the time the snackbar remains visible
   * @param style message style
   */
  public void showMessage(String message, short duration, SnackBar.Style style, String buttonMessage,
                          SnackBar.OnMessageClickListener onMessageClickListener) {
    getParent().showMessage(message, duration, style, buttonMessage, onMessageClickListener);
  }

  public Profile getProfile() {
    return getParent().getProfile();
  }

  public Customer getSelectedCustomer() {
    return getParent().getSelectedCustomer();
  }

  public boolean setSelectedCustomer(Customer customer) {
    return getParent().setSelectedCustomer(customer);
  }

  public ProviderConfiguration getProviderConfiguration() {
    return getParent().getProviderConfiguration();
  }

  public ArrayList<Reservation> getReservations() {
    return getParent().getReservations();
  }

  public void setReservations(ArrayList<Reservation> reservations) {
    getParent().setReservations(reservations);
  }

  public void saveReservation(Reservation reservation) {
    getParent().saveReservation(reservation);
  }

  public void addReservation(Reservation reservation) {
    getParent().addReservation(reservation);
  }

  public void removeReservation(Reservation reservation) {
    getParent().removeReservation(reservation);
  }

  public void sortReservations() {
    getParent().sortReservations();
  }

  public void paintIconInView(View view) {
    getParent().paintIconInView(view);
  }

  public void paintInfoBubble(View view) {
    getParent().paintInfoBubble(view);
  }

  public void paintIconInFAB(View view) {
    getParent().paintIconInFAB(view);
  }

  public int getStatusBarHeight() {
    // Computed from the activity itself rather than delegated to a method on it.
    return ActivityTools.getStatusBarHeight(getParent());
  }

  /**
   * Formats the given money amount
   */
  public String formatMoneyAmount(double amount) {
    return getParent().formatMoneyAmount(amount);
  }

  public ArrayList<Layer> getLayers() {
    return getParent().getLayers();
  }

  /**
   * Loads the given additional content
   */
  public void onAdditionalContentClicked(AdditionalContent additionalContent) {
    getParent().onAdditionalContentClicked(additionalContent);
  }

  public void onAddInfoClicked(View view) {
    getParent().onAddInfoClicked(view);
  }

  public void loadImage(ImageView imageView) {
    getParent().loadImage(imageView);
  }

  public void onCircleImageClicked(View view) {
    getParent().onCircleImageClicked(view);
  }

  public String getCallcenterNumber() {
    return getParent().getCallcenterNumber();
  }

  public void onCallcenterButtonClicked() {
    getParent().onCallcenterButtonClicked();
  }

  public void callPhoneNumber(String number) {
    getParent().callPhoneNumber(number);
  }

  public void loadGeoFence(Integer locationId) {
    getParent().loadGeoFence(locationId);
  }
  /**
   * Loads the geoFences for the given location ids
   *
   * @param allLocationIds location ids
   */
  public void loadGeoFences(HashSet<Integer> allLocationIds) {
    getParent().loadGeoFences(allLocationIds);
  }

  public PolygonOptions createGeoFencePolygonOptionsForLocation(Integer locationId) {
    return getParent().createGeoFencePolygonOptionsForLocation(locationId);
  }

  /**
   * Starts the maps api via Intent. This is used for directions.
   */
  public void startDirectionsViaIntent(LatLng positionWGS84, DirectionsMode directionsMode) {
    getParent().startDirectionsViaIntent(positionWGS84, directionsMode);
  }


  public void showReservationDetails(Reservation reservation, boolean justCreated, boolean startDirect, int requestId, boolean finish) {
    getParent().showReservationDetails(reservation, justCreated, startDirect, requestId, finish);
  }

  public CustomerSelectionMode getCustomerSelectionMode() {
    return getParent().getCustomerSelectionMode();
  }

  public void onCustomerSelected(Customer customer) {
    getParent().onCustomerSelected(customer);
  }

  /**
   * Sets adapter and listeners at a given spinner.
   * @param spinner the spinner
   * @param isToolbar whether the spinner is contained in the toolbar
   * @param insertAllCustomer whether the user should be able to select a <all> customers item
   */
  public void setupCustomerSpinner(Spinner spinner, boolean isToolbar, boolean insertAllCustomer) {
    getParent().setupCustomerSpinner(spinner, isToolbar, insertAllCustomer);
  }

  /**
   * Open the mail client to send an email to the given email address
   *
   * @param email address of the recipient
   */
  public void openMailApp(String email) {
    getParent().openMailApp(email);
  }

  public void openMailApp(String email, String subject, String message) {
    getParent().openMailApp(email, subject, message);
  }

  /**
   * Opens the url in a browser
   */
  public void openURL(String url) {
    getParent().openURL(url);
  }

  /**
   * Opens the url in an internal activity that contains a webview
   */
  public void openURLInternal(String title, String url) {
    getParent().openURLInternal(title, url);
  }

  /**
   * Shows the CustomerSelectionActivity.
   *
   * @param useNextTransition whether the next transition is used
   */
  public void showCustomerSelectionActivity(boolean useNextTransition) {
    getParent().showCustomerSelectionActivity(useNextTransition);
  }

  public void openAppInGooglePlay() {
    getParent().openAppInGooglePlay();
  }

  public void sendDefaultMail(String address) {
    getParent().sendDefaultMail(address);
  }

  public boolean isMultiprovider() {
    return getParent().isMultiprovider();
  }

  /**
   * Opens the details page of the installed app
   */
  public void openInstalledAppDetails() {
    getParent().openInstalledAppDetails();
  }

  /**
   * Logs a message via the parent activity
   */
  public void log(String message) {
    // Failures are swallowed here, including a NullPointerException from a detached fragment, so
    // log is the one helper that can be called at any time.
    try {
      getParent().log(message);
    } catch (Exception e) {
      // Logging must not crash the app
      e.printStackTrace();
    }
  }

  public boolean isDebugging() {
    return getParent().isDebugging();
  }

  public void setLastUIAction(String last) {
    getParent().setLastUIAction(last);
  }

  public void enrichCrashlytics(String key, Object value) {
    getParent().enrichCrashlytics(key, value);
  }

  /**
   * Returns a date string without time
   */
  public String formatDateOnly(Date date) {
    return getParent().formatDateOnly(date);
  }

  /**
   * Returns a date string without time
   */
  public String formatDateOnly(DateTime date) {
    return getParent().formatDateOnly(date);
  }


  /**
   * Each fragment names the menu item it belongs to, which lets the host tell fragments apart.
   */
  public abstract int getMenuItemId();

  /**
   * Empty by default; subclasses override it to supply a name.
   */
  public String getName() {
    return "";
  }



  public void requestLocationPermission() {
    getParent().requestLocationPermission();
  }

  public boolean hasLocationPermission() {
    return getParent().hasLocationPermission();
  }


  /**
   * Does nothing by default; fragments that need location handle the refusal by overriding this.
   */
  public void onLocationPermissionRefused() {

  }

  /**
   * Subclasses that override this should call super, or the progress and login dialogs stay
   * visible after login.
   */
  public void onLoginSuccessful(Login login, LoginDialogFragment loginDialogFragment) {
    // The progress dialog is closed before the login dialog so neither is left open after a
    // successful login.
    hideProgressDialog();
    hideLoginDialog();
  }

  public void hideLoginDialog() {
    getParent().hideLoginDialog();
  }

  /**
   * Gets the screen size from the activity
   * @return the screen size point
   */
  @NonNull
  public Point getScreenSize() {
    return getParent().getScreenSize();
  }

  public void showEstimateDialog(CostEstimate costEstimate) {
    getParent().showEstimateDialog(costEstimate);
  }

  public void showPriceInfoDialog(PriceInfo priceInfo) {
    getParent().showPriceInfoDialog(priceInfo);
  }
}
