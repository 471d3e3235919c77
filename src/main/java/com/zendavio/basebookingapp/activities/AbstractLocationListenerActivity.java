/*
 * Tracks the device's position through the Google Play services fused location provider and uses
 * it to decide whether the user may go ahead with an action on a device that has a configured
 * maximum distance. onCreate asks for the location permission. Once it is granted,
 * buildGoogleApiClient creates one client and one location request and connects, and onConnected
 * requests updates. Each update goes through onLocationChanged, which stores currentLocation and
 * then calls the subclass's onUpdateLocation. onStart and onStop restart and stop the updates
 * using the listening flag, and onDestroy disconnects. doDistanceCheck tests the configured cases
 * in a fixed order and ends in onDistanceCheckSuccessful or onDistanceCheckFailed, either directly
 * or through a dialog or snackbar. checkForLocationSettings reports through onLocationAvailable or
 * onLocationUnavailable, sometimes by way of onActivityResult.
 */
package com.zendavio.basebookingapp.activities;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;

import com.github.mrengineer13.snackbar.SnackBar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.model.LatLng;
import com.zendavio.androidtools.ActivityTools;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.configurations.DistanceCheckConfig;
import com.zendavio.basebookingapp.configurations.DistanceCheckConfig.Case;
import com.zendavio.basebookingapp.configurations.DistanceCheckConfig.Consequence;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.cocosoftrestapi.enums.DeviceType;

import java.text.MessageFormat;

public abstract class AbstractLocationListenerActivity extends AbstractWebserviceActivity implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
		LocationListener {

	/**
	 * Request code that ties startResolutionForResult in checkForLocationSettings to
	 * onActivityResult; any other request code is passed on to super.
	 */
	private static final int REQUEST_CHECK_LOCATION_SETTINGS = 3344;
	/**
	 * Null until buildGoogleApiClient first runs, then reused for the life of the activity; every
	 * call there after leaves the existing instance in place.
	 */
	private GoogleApiClient mGoogleApiClient;

	// Update frequency in milliseconds
	public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 6000L;

	// A fast frequency ceiling in milliseconds
	public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 3000L;
	/**
	 * Created once by createLocationRequest. checkForLocationSettings builds its settings request
	 * from it, so buildGoogleApiClient must have run before that method is called.
	 */
	private LocationRequest mLocationRequest;

	/**
	 * Last fix delivered to onLocationChanged; null until the first update arrives. Stopping
	 * updates does not clear it, so after onStop it can hold an old position.
	 */
	private Location currentLocation;
	/**
	 * Set by startLocationUpdates and cleared by stopLocationUpdates;
	 * startListeningForLocationUpdates checks it so that updates are not requested twice.
	 */
	private boolean listeningForLocationUpdates = false;

	public Location getCurrentLocation() {
		return currentLocation;
	}

	/**
	 * Used by the settings actions of the distance check for every case except a missing
	 * permission.
	 */
	public void openLocationSettings() {
		Intent intent = new Intent(
				android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivity(intent);
	}

	public boolean isLocationEnabled() {
		return ActivityTools.isLocationEnabled(this);
	}

	/**
	 * Safe to call repeatedly, from the permission grant and from each onStart. The client and the
	 * request are created only if absent, and connect is called only when the client is neither
	 * connected nor connecting, so no second connection attempt starts. A successful connection
	 * arrives in onConnected.
	 */
	protected synchronized void buildGoogleApiClient() {
		if (mGoogleApiClient == null)
			mGoogleApiClient = new GoogleApiClient.Builder(this)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.addApi(LocationServices.API).build();
		// Runs before connect because onConnected passes mLocationRequest to
		// requestLocationUpdates, and that must not be null.
		createLocationRequest();
		if (!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting())
			mGoogleApiClient.connect();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The client is only built once the permission is held. Without the permission, no
		// updates ever start and currentLocation stays null.
		requestLocationPermission();
	}

	@Override
	public void onLocationPermissionGranted() {
		// Runs after the permission is held; on a later onStart, startListeningForLocationUpdates
		// takes over.
		buildGoogleApiClient();
	}

	/**
	 * Called by Location Services if the connection to the location client
	 * is suspended.
	 */
	@Override
	public void onConnectionSuspended(int i) {
	}

	/**
	 * Called by Location Services if the attempt to Location Services fails.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	};

	/**
	 * Only the first call builds the request; later calls keep the same object and its settings.
	 */
	protected void createLocationRequest() {
		if (mLocationRequest == null) {
			mLocationRequest = new LocationRequest();
			// Sets the desired interval for active location updates. This
			// interval is
			// inexact. You may not receive updates at all if no location
			// sources are available, or
			// you may receive them slower than requested. You may also receive
			// updates faster than
			// requested if other applications are requesting location at a
			// faster interval.
			mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);

			// Sets the fastest rate for active location updates. This interval
			// is exact, and your
			// application will never receive updates faster than this value.
			mLocationRequest
					.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
			// High accuracy favours GPS when it is available.
			mLocationRequest
					.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		}
	}

	/**
	 * Subclass hook for each new fix. currentLocation is already set when it runs, so
	 * getCurrentLocation inside it returns the same fix.
	 */
	protected abstract void onUpdateLocation(Location location);

	@Override
	public void onLocationChanged(Location location) {
		// Stored before the hook so that a distance check started from onUpdateLocation sees this
		// fix.
		this.currentLocation = location;
		onUpdateLocation(location);
	}

	/**
	 * This is only reached from onConnected, or from startListeningForLocationUpdates on a
	 * connected client, so the client is connected when the updates are requested.
	 */
	protected void startLocationUpdates() {
		listeningForLocationUpdates=true;
		// Updates come back on onLocationChanged of this activity, which acts as the listener.
		LocationServices.FusedLocationApi.requestLocationUpdates(
				mGoogleApiClient, mLocationRequest, this);
	}

	public boolean isListeningForLocationUpdates() {
		return listeningForLocationUpdates;
	}

	/**
	 * After onStop clears the flag, this restarts the updates on a connected client, or
	 * reconnects or rebuilds the client, whose onConnected starts them.
	 */
	public void startListeningForLocationUpdates() {
		// Skips the call when updates are already running, for example when the permission grant
		// has just started them.
		if (!isListeningForLocationUpdates()) {
			// Without the permission nothing happens here; updates start later through
			// onLocationPermissionGranted.
			if (hasLocationPermission()) {
				buildGoogleApiClient();
				// If the client is still connecting, onConnected will start the updates once the
				// connection is made.
				if (mGoogleApiClient.isConnected())
					startLocationUpdates();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// On the very first start the permission may not be held yet, so this usually does
		// nothing, and the grant path starts the updates.
		startListeningForLocationUpdates();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Updates stop whenever the activity is no longer visible; onStart restarts them.
		stopLocationUpdates();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The client holds this activity through its callbacks, so it is released with it.
		if (mGoogleApiClient != null)
			mGoogleApiClient.disconnect();
	}

	/**
	 * The flag is cleared first, so a later onStart requests updates again even if removing them
	 * here fails. Any exception from removeLocationUpdates is caught and dropped, so onStop always
	 * completes.
	 */
	protected void stopLocationUpdates() {
		listeningForLocationUpdates = false;
		try {
			LocationServices.FusedLocationApi.removeLocationUpdates(
					mGoogleApiClient, this);
		} catch (Exception ex) {

		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		// Runs on every successful connection of the client, including the first one made from
		// onLocationPermissionGranted.
		startLocationUpdates();
	}

	/**
	 * Hook that by default only logs; subclasses override it to react when the user may not
	 * proceed.
	 */
	public void onDistanceCheckFailed() {
		log("DistanceCheck Failed");
	}

	/**
	 * Hook that by default only logs; subclasses override it to carry on with the action once the
	 * check passes.
	 */
	public void onDistanceCheckSuccessful() {
		log("DistanceCheck successful");
	}

	/**
	 * Checks four cases in order: permission missing, location service off, position unknown, then
	 * too far away. Only a case whose consequence is neither null nor None can fail the check, and
	 * the first one that fails decides the outcome. For example, with maxDistance 100, the too-far
	 * consequence set to a question, and the user 150.7 metres from the device, 150.7 > 100, so a
	 * question dialog shows 150 as the real distance.
	 */
	public void doDistanceCheck(DeviceType deviceType, LatLng deviceLocation) {
		DistanceCheckConfig config = getRuntimeConfiguration()
				.getReservationConfiguration().getDistanceCheckConfigForDeviceType(deviceType);
		// A device type with no configuration skips every check and succeeds at once.
		if (config == null) {
			onDistanceCheckSuccessful();
		} else {
			Consequence permissionConsequence = config
					.getConsequenceForCase(Case.PermissionMissing);
			// The permission check reads the fine location permission at this moment and does not
			// depend on the stored fix.
			if (permissionConsequence != null && permissionConsequence != Consequence.None
					&& ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					// -1 stands for an unknown real distance; only the too-far case formats the
					// real distance.
					interpretDistanceCheckFailed(deviceType, Case.PermissionMissing,
							permissionConsequence, config.getMaxDistance(), -1);
			} else {
					Consequence locationServiceOffConsequence = config
							.getConsequenceForCase(Case.LocationServiceOff);
					if (locationServiceOffConsequence != null
							&& locationServiceOffConsequence != Consequence.None
							&& !isLocationEnabled()) {
						interpretDistanceCheckFailed(deviceType, Case.LocationServiceOff,
								locationServiceOffConsequence,
								config.getMaxDistance(), -1);
					} else {
						Consequence positionUnknownConsequence = config
								.getConsequenceForCase(Case.PositionUnknown);
						// Uses the last cached fix, which may be null or old.
						Location userLocation = getCurrentLocation();
						if (positionUnknownConsequence != null
								&& positionUnknownConsequence != Consequence.None
								&& userLocation == null) {
							interpretDistanceCheckFailed(deviceType, Case.PositionUnknown,
									positionUnknownConsequence,
									config.getMaxDistance(), -1);
						} else {
							// get distances
							Consequence positionKnownButTooFarAwayConsequence = config
									.getConsequenceForCase(Case.PositionKnownButTooFarAway);
							// If the position is unknown and PositionUnknown has no consequence,
							// userLocation is null here and the check succeeds without any distance
							// test; so it does when the vehicle's position is unknown.
							if (positionKnownButTooFarAwayConsequence != null
									&& positionKnownButTooFarAwayConsequence != Consequence.None
									&& userLocation != null && deviceLocation != null) {
								// The provider name is left empty; this Location only carries
								// coordinates for distanceTo.
								Location target = new Location("");
								target.setLatitude(deviceLocation.latitude);
								target.setLongitude(deviceLocation.longitude);
								// distanceTo returns the distance in metres, which is compared
								// directly with the configured maximum distance.
								float distance = userLocation.distanceTo(target);
								log("Distance: " + distance);
								if (userLocation != null
										&& distance > config.getMaxDistance()) {
									interpretDistanceCheckFailed(deviceType,
											Case.PositionKnownButTooFarAway,
											positionKnownButTooFarAwayConsequence,
											config.getMaxDistance(),
											(int) distance);
									// Returning here keeps onDistanceCheckSuccessful below from
									// also running.
									return;
								}
							}
							// Reached when every configured case passes, or when the user or
							// device location needed for the distance test is missing.
							onDistanceCheckSuccessful();
						}
					}
			}
		}
	}

	/**
	 * Deny shows a message and fails at once. Any other consequence that reaches this point shows
	 * a question the user can answer, because the caller has already excluded null and None.
	 */
	private void interpretDistanceCheckFailed(DeviceType deviceType, Case reason,
			Consequence consequence, int maxDistance,
			int realDistance) {
		if (consequence == Consequence.Deny) {
			showDistanceCheckDenialMessage(deviceType, reason, maxDistance,
					realDistance);
		} else {
			showDistanceCheckQuestionDialog(deviceType, reason, maxDistance,
					realDistance);
		}
	}

	/**
	 * Asks the user whether to go on anyway. The first three cases also offer a settings button;
	 * the too-far case offers only Yes and No.
	 */
	private void showDistanceCheckQuestionDialog(DeviceType deviceType,
			final Case aCase, int maxDistance, int realDistance) {
		String title = null;
		String message = null;
		String settings = null;
		// Formatted once, because every message template takes the maximum distance as its first
		// argument.
		String maxDist = Tools.formatMileage(this, maxDistance);
		switch (aCase) {
		case PermissionMissing:
			if (deviceType == DeviceType.Keymanager) {
				title = getString(R.string.distance_check_permission_missing_question_title_keymanager);
				message = MessageFormat
						.format(getString(R.string.distance_check_permission_missing_question_message_keymanager),
								maxDist);
				settings = getString(R.string.general_settings);
			} else {
				title = getString(R.string.distance_check_permission_missing_question_title_standalone);
				message = MessageFormat
						.format(getString(R.string.distance_check_permission_missing_question_message_standalone),
								maxDist);
				settings = getString(R.string.general_settings);
			}
			break;
		case LocationServiceOff:
			if (deviceType == DeviceType.Keymanager) {
				title = getString(R.string.distance_check_location_service_off_question_title_keymanager);
				message = MessageFormat
						.format(getString(R.string.distance_check_location_service_off_question_message_keymanager),
								maxDist);
				settings = getString(R.string.general_settings);
			} else {
				title = getString(R.string.distance_check_location_service_off_question_title_standalone);
				message = MessageFormat
						.format(getString(R.string.distance_check_location_service_off_question_message_standalone),
								maxDist);
				settings = getString(R.string.general_settings);
			}
			break;
		case PositionUnknown:
			if (deviceType == DeviceType.Keymanager) {
				title = getString(R.string.distance_check_position_unknown_question_title_keymanager);
				message = MessageFormat
						.format(getString(R.string.distance_check_position_unknown_question_message_keymanager),
								maxDist);
				settings = getString(R.string.general_settings);
			} else {
				title = getString(R.string.distance_check_position_unknown_question_title_standalone);
				message = MessageFormat
						.format(getString(R.string.distance_check_position_unknown_question_message_standalone),
								maxDist);
				settings = getString(R.string.general_settings);
			}
			break;
		case PositionKnownButTooFarAway:
			// realDistance is formatted only in this case; the other cases pass -1 and ignore it.
			String dist = Tools.formatMileage(this, realDistance);
			if (deviceType == DeviceType.Keymanager) {
				title = getString(R.string.distance_check_position_known_too_far_away_question_title_keymanager);
				message = MessageFormat
						.format(getString(R.string.distance_check_position_known_too_far_away_question_message_keymanager),
								maxDist, dist);
			} else {
				title = getString(R.string.distance_check_position_known_too_far_away_question_title_standalone);
				message = MessageFormat
						.format(getString(R.string.distance_check_position_known_too_far_away_question_message_standalone),
								maxDist, dist);
			}
			break;
		}

		// show the alert dialog..
		AlertDialog.Builder builder = new AlertDialog.Builder(this,
				getDialogStyle());
		// Title and message come from string resources, picked by the case and by whether the
		// device is a key manager.
		builder.setTitle(title).setMessage(message);
		builder.setPositiveButton(R.string.general_yes,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Yes lets the user proceed despite the failed check, so it counts as
						// success.
						onDistanceCheckSuccessful();
						dialog.dismiss();
					}
				});

		// settings stays null in the too-far case, so that dialog has no neutral button.
		if (settings != null)
			builder.setNeutralButton(settings,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Opening the settings also counts as a failure, so the check has to
							// be run again after the user returns.
							onDistanceCheckSettingsClicked(aCase);
							onDistanceCheckFailed();
							dialog.dismiss();
						}
					});

		builder.setNegativeButton(R.string.general_no,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						onDistanceCheckFailed();
						dialog.dismiss();
					}
				});
		// Back or a tap outside the dialog answers it as No does.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				onDistanceCheckFailed();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Shows the refusal through showError, with a settings action in the first three cases. The
	 * failure is reported right away, whether or not the user taps the action.
	 */
	private void showDistanceCheckDenialMessage(DeviceType deviceType,
			final Case aCase, int maxDistance, int realDistance) {
		String message = null;
		String action = null;
		String maxDist = Tools.formatMileage(this, maxDistance);
		switch (aCase) {
		case PermissionMissing:
			if (deviceType == DeviceType.Keymanager) {
				message = MessageFormat
						.format(getString(R.string.distance_check_permission_missing_deny_message_keymanager),
								maxDist);
				action = getString(R.string.general_settings);
			} else {
				message = MessageFormat
						.format(getString(R.string.distance_check_permission_missing_deny_message_standalone),
								maxDist);
				action = getString(R.string.general_settings);
			}
			break;
		case LocationServiceOff:
			if (deviceType == DeviceType.Keymanager) {
				message = MessageFormat
						.format(getString(R.string.distance_check_location_service_off_deny_message_keymanager),
								maxDist);
				action = getString(R.string.general_settings);
			} else {
				message = MessageFormat
						.format(getString(R.string.distance_check_location_service_off_deny_message_standalone),
								maxDist);
				action = getString(R.string.general_settings);
			}
			break;
		case PositionUnknown:
			if (deviceType == DeviceType.Keymanager) {
				message = MessageFormat
						.format(getString(R.string.distance_check_position_unknown_deny_message_keymanager),
								maxDist);
				action = getString(R.string.general_settings);
			} else {
				message = MessageFormat
						.format(getString(R.string.distance_check_position_unknown_deny_message_standalone),
								maxDist);
				action = getString(R.string.general_settings);
			}
			break;
		case PositionKnownButTooFarAway:
			String dist = Tools.formatMileage(this, realDistance);
			if (deviceType == DeviceType.Keymanager) {
				message = MessageFormat
						.format(getString(R.string.distance_check_position_known_too_far_away_deny_message_keymanager),
								maxDist, dist);
			} else {
				message = MessageFormat
						.format(getString(R.string.distance_check_position_known_too_far_away_deny_message_standalone),
								maxDist, dist);
			}
			break;
		}
		if (action != null)
			showError(message, action,
					new SnackBar.OnMessageClickListener() {

						@Override
						public void onMessageClick(Parcelable token) {
							// Tapping the action only opens the settings screen; the failure was
							// already reported when the message was shown.
							onDistanceCheckSettingsClicked(aCase);
						}
					});
		else
			showError(message);
		onDistanceCheckFailed();
	}

	/**
	 * A missing permission can be granted from the app's details page; every other case leads to
	 * the system location settings.
	 */
	private void onDistanceCheckSettingsClicked(Case aCase) {
		if (aCase == Case.PermissionMissing) {
			openInstalledAppDetails();
		} else {
			openLocationSettings();
		}
	}

	/**
	 * Hook called when the location settings cannot be satisfied or the user declines to change
	 * them; by default it only logs.
	 */
	public void onLocationUnavailable() {
		log("location unavailable");
	};

	/**
	 * Hook called when the location settings meet the request; by default it only logs.
	 */
	public void onLocationAvailable() {
		log("location available");
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CHECK_LOCATION_SETTINGS:
			switch (resultCode) {
			// RESULT_OK here means the user accepted the change offered by the resolution dialog.
			case Activity.RESULT_OK:
				onLocationAvailable();
				break;
			default:
				onLocationUnavailable();
				break;
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Asks Play services whether the device's current settings can serve mLocationRequest. The
	 * answer arrives asynchronously in the callback, and the client and request must already
	 * exist.
	 */
	public void checkForLocationSettings() {
		// create LocationSettingsRequest object using location request
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
				.addLocationRequest(mLocationRequest);
		LocationSettingsRequest locationSettingsRequest = builder.build();

		// check if the location settings request is satisfied
		PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi
				.checkLocationSettings(mGoogleApiClient,
						locationSettingsRequest);
		result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
			@Override
			public void onResult(LocationSettingsResult result) {
				final Status status = result.getStatus();
				result.getLocationSettingsStates();
				switch (status.getStatusCode()) {
				case LocationSettingsStatusCodes.SUCCESS:
					onLocationAvailable();
					break;
				// Shows the system dialog; the user's answer comes back in onActivityResult with
				// REQUEST_CHECK_LOCATION_SETTINGS.
				case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
					try {
						// Show the dialog to take resolution actions by
						// calling startResolutionForResult(), passing in a
						// request code.
						status.startResolutionForResult(
								AbstractLocationListenerActivity.this,
								REQUEST_CHECK_LOCATION_SETTINGS);
					} catch (IntentSender.SendIntentException e) {
						// If the resolution intent cannot be started, the settings are treated as
						// unavailable.
						onLocationUnavailable();
					}
					break;
				case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
					// Location settings are not satisfied. However, we have
					// no way to fix the
					// settings so we won't show the dialog.
					onLocationUnavailable();
					break;
				}
			}
		});
	}
}
