/*
 * Stand-in for GoogleCloudMessaging of Google Play services (a push service that can't be had
 * here). Registration always fails as the real one does when the service is not available. Only
 * the members the app calls.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {

    private GoogleCloudMessaging() {
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }
}
