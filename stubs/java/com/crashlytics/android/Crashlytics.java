// Stand-in for Fabric's com.crashlytics.android.Crashlytics (crash-report service, not served): keeps the keys and
// the logged exceptions it is given instead of reporting them.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Crashlytics extends Kit {

    private static final Map<String, Object> keys = new LinkedHashMap<>();
    private static final List<Throwable> loggedExceptions = new ArrayList<>();

    public static synchronized void setBool(String key, boolean value) {
        keys.put(key, value);
    }

    public static synchronized void setDouble(String key, double value) {
        keys.put(key, value);
    }

    public static synchronized void setFloat(String key, float value) {
        keys.put(key, value);
    }

    public static synchronized void setInt(String key, int value) {
        keys.put(key, value);
    }

    public static synchronized void setString(String key, String value) {
        keys.put(key, value);
    }

    public static synchronized void logException(Throwable throwable) {
        loggedExceptions.add(throwable);
    }

    public static synchronized Map<String, Object> getKeys() {
        return new LinkedHashMap<>(keys);
    }

    public static synchronized List<Throwable> getLoggedExceptions() {
        return new ArrayList<>(loggedExceptions);
    }
}
