// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics; not served by the Maven registry
// reachable here), a crash-report service: it keeps the user id and custom keys in memory and logs them, and sends
// nothing anywhere. Only the members this project calls.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static FirebaseCrashlytics instance;

    private final Map<String, String> customKeys = new LinkedHashMap<>();
    private String userId;

    private FirebaseCrashlytics() {
    }

    /**
     * Works without an initialised Firebase app, unlike Crashlytics, whose getInstance fails when
     * no default Firebase app is set up.
     */
    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public synchronized void setUserId(String identifier) {
        userId = identifier;
        Log.d(TAG, "user id: " + identifier);
    }

    public void setCustomKey(String key, String value) {
        putKey(key, value);
    }

    public void setCustomKey(String key, int value) {
        putKey(key, String.valueOf(value));
    }

    private synchronized void putKey(String key, String value) {
        customKeys.put(key, value);
        Log.d(TAG, "custom key " + key + ": " + value);
    }
}
