package com.qualevik.identityx.api.platform;

import android.content.Context;
import android.location.Location;

/**
 * The core's view of the device location, run on the sdk's Locator (network and GPS providers,
 * best-fix choice). Latitude and longitude are (double) Float.MAX_VALUE while no fix is known.
 */
public class Locator {

    private static final double UNKNOWN = (double) Float.MAX_VALUE;

    private static final Locator instance = new Locator();

    private com.qualevik.identityx.sdk.internal.common.Locator locator;

    public static Locator getInstance() {
        return instance;
    }

    /**
     * Starts listening for fixes. context is an android.content.Context.
     */
    public void locate(Object context) {
        locator = com.qualevik.identityx.sdk.internal.common.Locator.getLocator((Context) context, 0);
        locator.locate();
    }

    public void stop() {
        if (locator != null) {
            locator.stop();
        }
    }

    /**
     * Forgets the last fix.
     */
    public void clear() {
        if (locator != null) {
            locator.clear();
        }
    }

    public double getLatitude() {
        Location location = getLocation();
        return location != null ? location.getLatitude() : UNKNOWN;
    }

    public double getLongitude() {
        Location location = getLocation();
        return location != null ? location.getLongitude() : UNKNOWN;
    }

    private Location getLocation() {
        return locator != null ? locator.getLocation() : null;
    }
}
