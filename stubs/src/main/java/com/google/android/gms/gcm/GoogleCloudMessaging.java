/*
 * Stand-in for GoogleCloudMessaging of Google Play services (a push service that can't be had
 * here). Registration gives a new random registration id for the sender id; no push service sends
 * to it, so push messages reach the app only as broadcasts of the push message intent. Only the
 * members the app calls.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private GoogleCloudMessaging() {
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        return senderIds[0] + ":" + UUID.randomUUID();
    }
}
