/*
 * Keeps the best device position seen so far, using updates from the network and GPS providers.
 * getLocator returns one shared instance. locate registers a new listener with each enabled
 * provider, and each incoming fix is stored only if isBetterLocation prefers it, after which the
 * optional callback runs. getLocation reads the stored fix, clear drops it and stop ends updates.
 */
package com.qualevik.identityx.sdk.internal.common;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Support class for locating device.
 */

public class Locator {

	private LocationManager locationManager;
	private Location lastLocation = null;
	private LocationListener listener = null;

	/**
	 * A single shared instance. The first call with a non-null context creates it, and later
	 * calls return it whatever they pass.
	 */
	private static Locator instance = null;

	/**
	 * Returns null until some call passes a non-null context.
	 */
	public static Locator getLocator(Context context, int timeout) {
		if (context != null && instance == null) {
			instance = new Locator(context, timeout);
		}
		return instance;
	}

	private Locator(Context context, int timeout) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public Location getLocation() {
		return lastLocation;
	}

	public boolean locate() {
		return locate(null);
	}

	/**
	 * Updates are requested with zero minimum time and distance, so each fix a provider reports
	 * reaches the listener.
	 */
	public boolean locate(Runnable callback) {
		boolean found = false;
		if (locationManager != null) {
			boolean hasNetwork = false, hasGPS = false;
			// Each call replaces the stored listener, and the one it replaces stops getting updates.
			if (listener != null)
				locationManager.removeUpdates(listener);
			listener = new LocationUpdater(callback);
			if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener);
				hasNetwork = true;
			}
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener);
				hasGPS = true;
			}
			// True when at least one of the two providers was enabled and registered; false means
			// this call will bring no updates.
			found = hasNetwork | hasGPS;
		}
		return found;
	}

	public void stop() {
		if (listener != null)
			locationManager.removeUpdates(listener);
	}

	public void clear() {
		lastLocation = null;
	}

	public boolean hasNetworkProvider() {
		return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public boolean hasGPSProvider() {
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	private class LocationUpdater implements LocationListener {
		private Runnable callback;

		public LocationUpdater(Runnable callback) {
			this.callback = callback;
		}

		/**
		 * A rejected fix leaves the stored location as it was and does not run the callback.
		 */
		public void onLocationChanged(Location location) {
			if (isBetterLocation(location)) {
				lastLocation = location;
				if (callback != null)
					callback.run();			
			}
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	}

	protected boolean isBetterLocation(Location location) {
		boolean isBetter = false;

		if (lastLocation == null) {
			isBetter = true;
		} else {
			// Times are in milliseconds, so the window is 15 seconds: a fix 20000 ms newer wins
			// outright, and one 20000 ms older loses outright.
			boolean isSignificantlyNewer = location.getTime() - lastLocation.getTime() > 1000 * 15;
			boolean isSignificantlyOlder = location.getTime() - lastLocation.getTime() < -1000 * 15;
			boolean isNewer = location.getTime() - lastLocation.getTime() > 0;

			if (isSignificantlyNewer) {
				isBetter = true;
			} else if (isSignificantlyOlder) {
				isBetter = false;
			} else {
				// A larger accuracy value means a wider error radius; the float difference is
				// truncated, so 30.9 against 30.0 gives 0, which counts as neither more nor less
				// accurate.
				int accuracyDelta = (int) (location.getAccuracy() - lastLocation.getAccuracy());
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				boolean isSignificantlyLessAccurate = accuracyDelta > 200;

				boolean isFromSameProvider = isSameProvider(location.getProvider(), lastLocation.getProvider());

				// Within the window, a new accuracy of 30 against an old 50 gives -20 and wins; a
				// newer fix at 250 against 30 gives 220, above 200, and loses even from the same
				// provider.
				if (isMoreAccurate)
					isBetter = true;
				else if (isNewer && !isLessAccurate)
					isBetter = true;
				else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
					isBetter = true;
			}
		}
		return isBetter;
	}

	/**
	 * Two null provider names count as the same.
	 */
	private boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null)
			return provider2 == null;
		return provider1.equals(provider2);
	}
}
