/*
 * Stand-in for EasyTracker of the Google Analytics v3 SDK for Android (an analytics service that
 * can't be had here). It sends nothing anywhere: each hit and each activity start or stop is
 * written to the log (tag "EasyTracker"). Only the members the app calls.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EasyTracker {

    private static final String TAG = "EasyTracker";

    private static EasyTracker instance;

    private EasyTracker() {
    }

    /** One tracker for the whole app, whatever the context. */
    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public void send(Map<String, String> hit) {
        Log.i(TAG, "send " + hit);
    }

    public void activityStart(Activity activity) {
        Log.i(TAG, "activityStart " + activity.getClass().getName());
    }

    public void activityStop(Activity activity) {
        Log.i(TAG, "activityStop " + activity.getClass().getName());
    }
}
