/*
 * Implements the app's tracker interface with the Google Analytics EasyTracker library. Events,
 * timings and exceptions are built with MapBuilder and sent through the tracker for the stored
 * context, while start and stop report an activity becoming visible and hidden.
 */
package com.qualevik.identityx.sdk;

import android.app.Activity;
import android.content.Context;

import com.qualevik.identityx.api.IXTracker;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;

public class GoogleAnalyticsTracker implements IXTracker {

    /**
     * Used by the three send methods; start and stop use the activity passed to them instead.
     */
    Context context;

    public GoogleAnalyticsTracker(Context context) {
        this.context = context;
    }

    @Override
    public void sendEvent(String category, String action, String label, Long value) {
        EasyTracker easyTracker = EasyTracker.getInstance(context);
        // value is a boxed Long, so a null can mean the event carries no value.
        easyTracker.send((MapBuilder.createEvent(category, action, label, value)).build());
    }

    @Override
    public void sendTiming(String category, long intervalInMilliseconds, String name, String label) {
        EasyTracker.getInstance(context).send((MapBuilder.createTiming(category, intervalInMilliseconds, name, label)).build());
    }

    @Override
    public void sendException(Exception e, boolean fatal) {
        EasyTracker easyTracker = EasyTracker.getInstance(context);
        // The parser turns the exception and the current thread name into a text description,
        // which is sent instead of the exception itself.
        StandardExceptionParser parser = new StandardExceptionParser(context, null);
        String description = parser.getDescription(Thread.currentThread().getName(), e);
        easyTracker.send(MapBuilder.createException(description, fatal).build());
    }

    @Override
    public void start(Activity activity) {
        // Meant to be paired with stop for the same activity.
        EasyTracker.getInstance(activity).activityStart(activity);
    }

    @Override
    public void stop(Activity activity) {
        EasyTracker.getInstance(activity).activityStop(activity);
    }
}
