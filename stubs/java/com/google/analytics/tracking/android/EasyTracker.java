// Stand-in for the Google Analytics v3 SDK's EasyTracker (not served by any registry): no
// analytics service is reached. Every hit sent is logged and kept in a list that tests can read.
// The first getInstance installs an ExceptionReporter as the default uncaught exception handler.
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EasyTracker {

    private static final String TAG = "EasyTracker";
    private static EasyTracker instance;

    private final Map<String, String> fields = new HashMap<String, String>();
    private final List<Map<String, String>> sentHits = new ArrayList<Map<String, String>>();

    private EasyTracker() {
    }

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionReporter(instance, Thread.getDefaultUncaughtExceptionHandler()));
        }
        return instance;
    }

    public synchronized void set(String key, String value) {
        fields.put(key, value);
    }

    // Fields set earlier go with every hit, as in the SDK
    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(fields);
        hit.putAll(params);
        sentHits.add(hit);
        Log.i(TAG, "Hit sent: " + hit);
    }

    public synchronized List<Map<String, String>> getSentHits() {
        return new ArrayList<Map<String, String>>(sentHits);
    }
}
