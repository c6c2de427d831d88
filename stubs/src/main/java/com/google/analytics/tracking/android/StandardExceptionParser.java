/*
 * Stand-in for StandardExceptionParser of the Google Analytics v3 SDK for Android (an analytics
 * service that can't be had here): describes an exception in one line for an exception hit.
 * Only the members the app calls.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser {

    /** The stand-in reads neither argument. */
    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
    }

    /** The exception's class and message, and the thread it was reported on. */
    public String getDescription(String threadName, Throwable t) {
        String description = t.getClass().getSimpleName();
        if (t.getMessage() != null) {
            description += ": " + t.getMessage();
        }
        return description + " {" + threadName + "}";
    }
}
