// Stand-in for AeroGear UnifiedPush's org.jboss.aerogear.android.unifiedpush.fcm.AeroGearFCMPushRegistrar. There is
// no Firebase and no push server here: registering keeps the alias as registered, unregistering forgets it, and
// each callback is answered on the main looper as the library answers after its server call.
package org.jboss.aerogear.android.unifiedpush.fcm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.jboss.aerogear.android.core.Callback;
import org.jboss.aerogear.android.unifiedpush.PushRegistrar;
import org.jboss.aerogear.android.unifiedpush.metrics.UnifiedPushMetricsMessage;

public class AeroGearFCMPushRegistrar implements PushRegistrar {

    private final String alias;
    private volatile String registeredAlias;

    AeroGearFCMPushRegistrar(String alias) {
        this.alias = alias;
    }

    @Override
    public void register(Context context, final Callback<Void> callback) {
        registeredAlias = alias;
        answer(callback, null, null);
    }

    @Override
    public void unregister(Context context, final Callback<Void> callback) {
        registeredAlias = null;
        answer(callback, null, null);
    }

    /** Fails for a message without id, as the library does; otherwise the opening counts as reported. */
    public void sendMetrics(UnifiedPushMetricsMessage metricsMessage, Callback<UnifiedPushMetricsMessage> callback) {
        answer(callback, metricsMessage, metricsMessage.getMessageId() == null
                ? new IllegalStateException("Message ID cannot be null") : null);
    }

    /** The alias this device is registered with, or null when it is not registered. */
    public String getRegisteredAlias() {
        return registeredAlias;
    }

    private static <T> void answer(final Callback<T> callback, final T result, final Exception failure) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (failure != null) {
                    callback.onFailure(failure);
                } else {
                    callback.onSuccess(result);
                }
            }
        });
    }
}
