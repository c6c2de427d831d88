/*
 * Stand-in for GoogleCloudMessaging of Google Play services (a push service that can't be had
 * here). Registration gives a random registration id for the sender id, made at the first call
 * and the same for each later call while the app runs, as the service keeps an app's
 * registration; no push service sends to it, so push messages reach the app only as broadcasts
 * of the push message intent. Only the members the app calls.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GoogleCloudMessaging {

    /** The app's registration id for each sender id. */
    private static final Map<String, String> registrations = new ConcurrentHashMap<String, String>();

    private GoogleCloudMessaging() {
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        String senderId = senderIds[0];
        return registrations.computeIfAbsent(senderId, id -> id + ":" + UUID.randomUUID());
    }
}
