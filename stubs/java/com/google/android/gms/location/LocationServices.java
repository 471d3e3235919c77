// Stand-in for Google Play services' com.google.android.gms.location.LocationServices with its fused location API
// and settings API. There is no fused provider here: the fused API hands on the fixes of Android's own
// LocationManager (so Robolectric's ShadowLocationManager can set the position), and the settings API answers
// from whether a location provider is enabled.
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final SettingsApi SettingsApi = new SettingsApi();

    private LocationServices() {
    }

    private static LocationManager getLocationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The fused API needs a connected client, as the real one does; the settings API queues and needs none. */
    private static LocationManager getConnectedLocationManager(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return getLocationManager(client);
    }

    public static final class FusedLocationProviderApi {

        private final Map<LocationListener, android.location.LocationListener> bridges = new HashMap<>();

        /**
         * Listens on every provider but the passive one. The newest last known fix is handed on first, as the
         * fused provider answers at once when it has a recent position.
         */
        public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                final LocationListener listener) {
            LocationManager locationManager = getConnectedLocationManager(client);
            removeLocationUpdates(client, listener);
            android.location.LocationListener bridge = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            bridges.put(listener, bridge);

            Location newest = null;
            for (String provider : locationManager.getAllProviders()) {
                if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    continue;
                }
                // Only the interval is passed on; priority and fastest interval are ignored, and
                // fixes always come on the main looper, unlike the fused provider.
                locationManager.requestLocationUpdates(provider, request.getInterval(), 0f, bridge,
                        Looper.getMainLooper());
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null && (newest == null || last.getTime() > newest.getTime())) {
                    newest = last;
                }
            }
            if (newest != null) {
                final Location fix = newest;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onLocationChanged(fix);
                    }
                });
            }
            return new PendingResult<>(new Status(LocationSettingsStatusCodes.SUCCESS, null));
        }

        public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            LocationManager locationManager = getConnectedLocationManager(client);
            android.location.LocationListener bridge = bridges.remove(listener);
            if (bridge != null) {
                locationManager.removeUpdates(bridge);
            }
            return new PendingResult<>(new Status(LocationSettingsStatusCodes.SUCCESS, null));
        }
    }

    public static final class SettingsApi {

        /**
         * Satisfied when any provider but the passive one is enabled; otherwise the resolution opens the
         * system's location settings.
         */
        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
                LocationSettingsRequest request) {
            // The request is ignored: any enabled provider satisfies it, while the real check
            // weighs the requested priority.
            LocationManager locationManager = getLocationManager(client);
            boolean usable = false;
            for (String provider : locationManager.getAllProviders()) {
                if (!LocationManager.PASSIVE_PROVIDER.equals(provider) && locationManager.isProviderEnabled(provider)) {
                    usable = true;
                }
            }
            // SETTINGS_CHANGE_UNAVAILABLE is never given here.
            Status status = usable
                    ? new Status(LocationSettingsStatusCodes.SUCCESS, null)
                    : new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED,
                            new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            return new PendingResult<>(new LocationSettingsResult(status, new LocationSettingsStates(usable)));
        }
    }
}
