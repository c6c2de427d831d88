/*
 * Stand-in for ConnectionResult of Google Play services (its push messaging can't be had here).
 * Only the code that GooglePlayServicesUtil's stand-in gives.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
