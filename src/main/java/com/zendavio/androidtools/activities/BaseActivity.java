package com.zendavio.androidtools.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.zendavio.androidtools.enums.DirectionsMode;
import com.zendavio.androidtools.exceptions.NoAppFoundException;
import com.zendavio.androidtools.misc.SecurePreferences;
import com.zendavio.basebookingapp.R;

import java.util.ArrayList;

import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

/**
 * Base of the app's activities: loading state, progress dialog, screen transitions, common
 * intents and the location permission.
 */
public class BaseActivity extends AppCompatActivity {

    private SecurePreferences securePreferences;
    private ProgressDialog progressDialog;
    private View loadingView;
    private int loadingViewInvisibility = View.GONE;
    private final ArrayList<View> editableViews = new ArrayList<>();

    /**
     * Theme of the dialogs this activity shows; 0 takes the default dialog theme.
     */
    public int getDialogStyle() {
        return 0;
    }

    public void log(String message) {
        Log.d(getClass().getSimpleName(), message);
    }

    public void log(Object caller, String message) {
        log(caller.getClass().getSimpleName() + ": " + message);
    }

    public SecurePreferences getSecurePreferences() {
        if (securePreferences == null)
            securePreferences = new SecurePreferences(this);
        return securePreferences;
    }

    public String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    // loading state

    /**
     * Shows the loading view and disables the editable views, or hides it and enables them.
     */
    public void setLoading(boolean loading) {
        if (loadingView != null)
            loadingView.setVisibility(loading ? View.VISIBLE : loadingViewInvisibility);
        enableEditableViews(!loading);
    }

    public void setLoadingView(View loadingView) {
        setLoadingView(loadingView, View.GONE);
    }

    /**
     * @param invisibilityState the visibility the loading view gets when nothing is loading
     */
    public void setLoadingView(View loadingView, int invisibilityState) {
        this.loadingView = loadingView;
        this.loadingViewInvisibility = invisibilityState;
    }

    public void addEditableView(View editableView) {
        editableViews.add(editableView);
    }

    public void enableEditableViews(boolean enabled) {
        for (View v : editableViews)
            v.setEnabled(enabled);
    }

    public void showProgressDialog(int messageResId) {
        showProgressDialog(getString(messageResId));
    }

    public void showProgressDialog(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this, getDialogStyle());
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    public void hideProgressDialog() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    // transitions, called right after startActivity or finish

    public void useNextTransition() {
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void useBackTransition() {
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    public void useSlideUpTransition() {
        overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
    }

    public void useSlideDownTransition() {
        overridePendingTransition(R.anim.stay, R.anim.slide_out_down);
    }

    public void useSlideLeftInTransition() {
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    // other apps

    public void openURL(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public void openMailApp(String email) {
        startActivity(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null)));
    }

    public void openMailApp(String email, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
    }

    /**
     * Opens this app's page in the store app, or in the browser if no store app is installed.
     */
    public void openAppInGooglePlay() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            openURL("https://play.google.com/store/apps/details?id=" + getPackageName());
        }
    }

    /**
     * Opens the system settings of this app, where the user can grant refused permissions.
     */
    public void openInstalledAppDetails() {
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getPackageName(), null)));
    }

    /**
     * Starts navigation to the point in an installed maps app.
     *
     * @throws NoAppFoundException if no installed app handles navigation
     */
    public void startDirectionsViaIntent(double latitude, double longitude, DirectionsMode mode) throws NoAppFoundException {
        Uri uri = Uri.parse("google.navigation:q=" + latitude + "," + longitude
                + "&mode=" + (mode == DirectionsMode.walking ? "w" : "d"));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (intent.resolveActivity(getPackageManager()) == null)
            throw new NoAppFoundException();
        startActivity(intent);
    }

    // location permission

    public boolean hasLocationPermission() {
        return Nammu.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Asks for the location permission through Nammu, to which the activities hand on
     * onRequestPermissionsResult. If it is already granted, {@link #onLocationPermissionGranted()}
     * is called at once.
     */
    public void requestLocationPermission() {
        Nammu.askForPermission(this, Manifest.permission.ACCESS_FINE_LOCATION, new PermissionCallback() {
            @Override
            public void permissionGranted() {
                onLocationPermissionGranted();
            }

            @Override
            public void permissionRefused() {
                onLocationPermissionRefused();
            }
        });
    }

    public void onLocationPermissionGranted() {
    }

    public void onLocationPermissionRefused() {
    }
}
