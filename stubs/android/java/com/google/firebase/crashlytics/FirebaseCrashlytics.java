// Stand-in for Firebase Crashlytics' FirebaseCrashlytics: crash-report tagging. Written for this
// app from its callers. Nothing is sent anywhere; custom keys are only kept in memory.
package com.google.firebase.crashlytics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One instance per process; keys set on it live as long as the process.
 */
public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final Map<String, String> customKeys = new ConcurrentHashMap<>();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /**
     * Sets a key that crash reports would carry, replacing an earlier value of the same key.
     */
    public void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }
}
