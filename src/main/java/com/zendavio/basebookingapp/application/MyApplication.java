/*
 * Sets up process-wide services when the app starts and hands them out afterwards: a Picasso image
 * loader backed by an OkHttp disk cache, Paper storage that can hold Joda DateTime values, a
 * lazily built analytics tracker and lazily built secure preferences. Push registration runs
 * through one named AeroGear registrar whose alias is kept in the secure preferences. registerPush
 * stores the alias before it builds the registrar, getPushRegistrar rebuilds the registrar only
 * while an alias is stored, and unregisterPush deletes the alias. messageReceived reports each
 * received push id back through that registrar.
 */
package com.zendavio.basebookingapp.application;

import android.content.Context;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.zendavio.androidtools.misc.SecurePreferences;
import com.zendavio.basebookingapp.R;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import de.javakaffee.kryoserializers.jodatime.JodaDateTimeSerializer;

import io.paperdb.Paper;

import java.io.File;
import java.io.IOException;

import org.jboss.aerogear.android.core.Callback;
import org.jboss.aerogear.android.unifiedpush.PushRegistrar;
import org.jboss.aerogear.android.unifiedpush.RegistrarManager;
import org.jboss.aerogear.android.unifiedpush.fcm.AeroGearFCMPushJsonConfiguration;
import org.jboss.aerogear.android.unifiedpush.fcm.AeroGearFCMPushRegistrar;
import org.jboss.aerogear.android.unifiedpush.metrics.UnifiedPushMetricsMessage;
import org.joda.time.DateTime;

public class MyApplication extends MultiDexApplication {

    /**
     * Preferences key for the push alias; registerPush writes it, createPushRegistrar reads it and
     * unregisterPush removes it.
     */
    public static final String PUSH_ALIAS = "push_alias";
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes of disk space for the HTTP cache.
     */
    private static final long HTTP_CACHE_SIZE = 10 * 1024 * 1024; // 10 MiB
    /**
     * Name under which the registrar is configured and later looked up, so createPushRegistrar and
     * getPushRegistrar must use this same value.
     */
    private static final String PUSH_REGISTRAR_NAME = "myPushRegistar";

    /**
     * Built by the first getDefaultTracker call that has a usable id, then reused on every later
     * call.
     */
    private Tracker mTracker;
    private SecurePreferences securePreferences;

    // Create the HTTP cache in the app's private image cache directory, or null if that fails
    public static Cache createHttpClientCache(Context context) {
        File cacheDir = context.getDir("image_cache", Context.MODE_PRIVATE);
        Log.d("MyApplication", "Using " + cacheDir.getAbsolutePath() + " as cache dir");
        Cache cache = null;
        try {
            cache = new Cache(cacheDir, HTTP_CACHE_SIZE);
        } catch (IOException e) {
            // A failure to create the cache is only printed, and the method returns null.
            e.printStackTrace();
        }

        return cache;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Picasso.Builder builder = new Picasso.Builder(this);
        OkHttpClient okHttpClient = new OkHttpClient();
        // Picasso fetches images through this client, so they share the disk cache created above.
        okHttpClient.setCache(createHttpClientCache(this));
        builder.downloader(new OkHttpDownloader(okHttpClient));
        Picasso built = builder.build();

        // getDefaultTracker reads the same resource flag to choose its fixed tracker id.
        boolean debug = getResources().getBoolean(R.bool.debug);
        built.setIndicatorsEnabled(debug);
        built.setLoggingEnabled(debug);

        // Installs the configured loader as the process-wide instance, so this has to run before
        // any other code asks Picasso for its default instance.
        Picasso.setSingletonInstance(built);

        // Paper is initialised before the serializer is registered; the registration lets DateTime
        // values be stored through the Kryo serializer for Joda time.
        Paper.init(this);
        Paper.addSerializer(DateTime.class, new JodaDateTimeSerializer());
    }

    /**
     * Returns the app-wide Google Analytics tracker.
     *
     * @return the tracker, or null if no tracker id is given
     */
    synchronized public Tracker getDefaultTracker(String analyticsTrackerId) {
        // A null or empty id returns null, even when a tracker was already built.
        if (analyticsTrackerId == null || analyticsTrackerId.isEmpty()) {
            return null;
        }

        // Only the first call that gets past the check above builds the tracker, so any id passed
        // on later calls is ignored. Synchronization stops two threads from each building a
        // tracker.
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            // In debug builds the given id is replaced by a fixed one.
            if (getApplicationContext().getResources().getBoolean(R.bool.debug)) {
                mTracker = analytics.newTracker("UA-00000000-0");
            } else {
                mTracker = analytics.newTracker(analyticsTrackerId);
            }
            mTracker.setAnonymizeIp(true);
            mTracker.enableAutoActivityTracking(true);
        }
        return mTracker;
    }

    /**
     * Creates the preferences on first use and returns the same instance afterwards.
     */
    public SecurePreferences getSecurePreferences() {
        if (securePreferences == null) {
            securePreferences = new SecurePreferences(this);
        }

        return securePreferences;
    }

    public void registerPush(String alias, Callback<Void> callback) {

        // the registrar takes the alias from the preferences, so store it first
        getSecurePreferences().edit().putString(PUSH_ALIAS, alias).commit();
        PushRegistrar registrar = createPushRegistrar();

        // A null registrar means the configuration could not be built, so the callback fails at
        // once and no registration is attempted.
        if (registrar != null) {
            registrar.register(getApplicationContext(), callback);
        }
        else {
            callback.onFailure(new RuntimeException("push not configured"));
        }
    }

    public void unregisterPush(Callback<Void> callback) {
        // Finds the live registrar or rebuilds it from the stored alias; if neither works, the
        // callback fails immediately.
        PushRegistrar registrar = getPushRegistrar();

        if (registrar != null) {
            registrar.unregister(getApplicationContext(), callback);
        } else {
            callback.onFailure(new RuntimeException("push not configured"));
        }

        // The alias is removed right after unregistration starts, whatever its outcome. After
        // that, getPushRegistrar rebuilds no registrar unless the manager still holds one.
        getSecurePreferences().edit().remove(PUSH_ALIAS).commit();
    }

    public PushRegistrar getPushRegistrar() {
        PushRegistrar registrar = null;

        try {
            // Reuses a registrar already configured under the name in this process; otherwise it
            // rebuilds one, but only if registerPush stored an alias. Any exception leaves the
            // result null.
            registrar = RegistrarManager.getRegistrar(PUSH_REGISTRAR_NAME);
            if (registrar == null && getSecurePreferences().contains(PUSH_ALIAS)) {
                registrar = createPushRegistrar();
            }
        }
        catch (Exception ex) {
            // ignore
        }

        return registrar;
    }

    private PushRegistrar createPushRegistrar() {
        PushRegistrar registrar = null;

        try {
            // Builds the registrar from the FCM JSON configuration and the stored alias, using
            // "---" when no alias is stored. Any failure yields null, which callers report as
            // "push not configured".
            registrar = RegistrarManager
                    .config(PUSH_REGISTRAR_NAME, AeroGearFCMPushJsonConfiguration.class)
                    .loadConfigJson(getApplicationContext())
                    .setAlias(getSecurePreferences().getString(PUSH_ALIAS, "---"))
                    .asRegistrar();
        }
        catch (Exception e) {
        }

        return registrar;
    }

    public void messageReceived(Bundle messageData) {
        // The id is read from the "aerogear-push-id" entry of the message data and sent back as a
        // metrics message.
        String pushMessageId = messageData.getString("aerogear-push-id");
        UnifiedPushMetricsMessage metricsMessage = new UnifiedPushMetricsMessage(pushMessageId);
        try {
            // With no registrar, or one of another type, the cast or the call below throws, and
            // the catch only prints the exception.
            AeroGearFCMPushRegistrar fcmPushRegistrar = (AeroGearFCMPushRegistrar) getPushRegistrar();
            fcmPushRegistrar.sendMetrics(metricsMessage, new Callback<UnifiedPushMetricsMessage>() {
                @Override
                public void onSuccess(UnifiedPushMetricsMessage unifiedPushMetricsMessage) {
                    // Both outcomes are only logged, and nothing is retried.
                    Log.i("NotifyingHandler", "send metrics: succeeded");
                }

                @Override
                public void onFailure(Exception e) {
                    Log.i("NotifyingHandler", "send metrics: failed - " + e.getMessage());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
