// Stand-in for AeroGear UnifiedPush's org.jboss.aerogear.android.unifiedpush.RegistrarManager. There is no
// Firebase here: a push message reaches the app only through deliver, which hands it to the handlers registered
// for the main thread (on the main looper) and for the background (on a thread of their own), as the library's
// message receiver does.
package org.jboss.aerogear.android.unifiedpush;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.jboss.aerogear.android.unifiedpush.fcm.AeroGearFCMPushJsonConfiguration;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public final class RegistrarManager {

    private static final Map<String, PushRegistrar> registrars = new ConcurrentHashMap<>();
    private static final Set<MessageHandler> mainThreadHandlers = new CopyOnWriteArraySet<>();
    private static final Set<MessageHandler> backgroundThreadHandlers = new CopyOnWriteArraySet<>();

    private RegistrarManager() {
    }

    /** A new configuration of the type; its asRegistrar() makes the registrar known under the name. */
    public static <T extends AeroGearFCMPushJsonConfiguration> T config(String name, Class<T> type) {
        try {
            T configuration = type.newInstance();
            configuration.setName(name);
            return configuration;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException(type + " cannot be instantiated", e);
        }
    }

    public static void add(String name, PushRegistrar registrar) {
        registrars.put(name, registrar);
    }

    /** null when no registrar was made under the name. */
    public static PushRegistrar getRegistrar(String name) {
        return registrars.get(name);
    }

    public static void registerMainThreadHandler(MessageHandler handler) {
        mainThreadHandlers.add(handler);
    }

    public static void unregisterMainThreadHandler(MessageHandler handler) {
        mainThreadHandlers.remove(handler);
    }

    public static void registerBackgroundThreadHandler(MessageHandler handler) {
        backgroundThreadHandlers.add(handler);
    }

    public static void unregisterBackgroundThreadHandler(MessageHandler handler) {
        backgroundThreadHandlers.remove(handler);
    }

    /** Delivers a push message, as Firebase would, to every registered handler. */
    public static void deliver(final Context context, final Bundle message) {
        Handler mainThread = new Handler(Looper.getMainLooper());
        for (final MessageHandler handler : mainThreadHandlers) {
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    handler.onMessage(context, message);
                }
            });
        }
        for (final MessageHandler handler : backgroundThreadHandlers) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    handler.onMessage(context, message);
                }
            }, "push-message").start();
        }
    }
}
