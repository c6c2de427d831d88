package com.qualevik.identityx.sdk.service;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.qualevik.identityx.api.IXDevice;
import com.qualevik.identityx.api.IXDeviceListener;
import com.qualevik.identityx.api.IXError;
import com.qualevik.identityx.sdk.BusyIndicator;
import com.qualevik.identityx.sdk.Dialog;
import com.qualevik.identityx.sdk.R;
import com.qualevik.identityx.sdk.Settings;
import com.qualevik.identityx.sdk.internal.common.Events;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.Vector;

/**
 * Service activity that adds GCM push registration and forwards push notifications received at
 * launch.
 */
public class PushServiceActivity extends ServiceActivity {

	private String gcmSenderId;
	/**
	 * This is static, so the last notification outlives the activity instance and a relaunch with
	 * the same id is not delivered twice.
	 */
	private static Bundle pendingNotification = null;
	protected boolean notify = false;

    @Override
    public void onResume() {
    	super.onResume();
    	// This is reset on every resume. It becomes true only for a notification bundle whose "id"
    	// differs from the pending one.
    	notify = false;

    	Bundle bundle = getIntent().getExtras();
    	if(bundle != null){
    		Bundle b = bundle.getBundle("com.qualevik.identityx.notification");
    		if (b != null) {
    			// Both bundles are expected to hold an "id" string.
    			if(pendingNotification == null || !pendingNotification.getString("id").equals(b.getString("id"))) {
    				pendingNotification = b;
    				notify = true;
    			}
    		}
    	}
  
		// Remove the system tray icon
		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null) {
			notificationManager.cancelAll();
		}

    }

	@Override
	protected void onPushNotificationReceived(Events.State state, Bundle bundle) {
		// Pushes are handled only while the activity is not paused and the state is OK. A null
		// bundle clears the pending notification without a refresh.
		if (!paused && state == Events.State.OK) {
			pendingNotification = bundle;
			if (bundle != null) {
				Dialog.toast(this, getResources().getString(R.string.push_notification_received));
				// Refreshed once every receiver of the event has run, so the pending page has
				// kept the bundle by then.
				view_pager.post(new Runnable() {
					public void run() {
						refresh();
					}
				});
			}
		}
	}

	@Override
	protected void onTransactionComplete(Events.State state, String action, byte[] transactionData) {
		super.onTransactionComplete(state, action, transactionData);
		
		// Once a user enrolls successfully, get the registration ID for GCM services.
		if ((gcmSenderId != null) && (action != null) && (state == Events.State.OK) && action.equals(Events.RESULT_TRANSACTION_ENROLLMENT)) {

			// Get the registration ID.
			String registrationId = getRegistrationId(getApplicationContext());

			// If there is no registration ID then ask the Google server.
			if (registrationId == null) {
				// Asynchronously get the registration ID.
				registerInBackground();
			} else {
				// Register the Id with the backend server
				sendPushRegistrationIdToBackend(registrationId);
			}
		}		
		
	}
	

	/**
	 * Attempts to register the app for GCM Push Notifications
	 * @param senderid the message sender identifier.
	 * @return true if the app has subscribed for GCM Push Notifications, and false if this device is not supported.
	 */
	public boolean registerForPushNotifications(String senderid) {
		
		// If the device does not support GCM services return false to indicate this to the caller.
		if(!checkPlayServices()) {
			return false;
		} else {
			// The sender id is kept only in memory, so registration after enrollment depends on
			// this call on the same instance.
			gcmSenderId = senderid;
			Settings settings = Settings.getInstance(this);
			settings.setString("gcm.app.class", getClass().getCanonicalName());

		}
		return true;
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK installed.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				// A user-recoverable error shows the Play Services dialog with request code 9000.
				// The method still returns false.
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000).show();
			} else {
				Log.i(getClass().getSimpleName(), "This device is not supported.");
			}
			return false;
		}
		return true;
	}

	/**
	 * Gets the current registration ID for application on GCM service, if there is one.
	 *
	 * @return registration ID, or null if there is no registration ID for the current app version.
	 */
	private String getRegistrationId(Context context)
	{
		Settings settings = Settings.getInstance(this);

		String registrationId = settings.getString("gcm.id");
		

		// An empty stored id counts as no id.
		if (registrationId == null || registrationId.isEmpty())
		{
			return null;
		}

		// A registration ID stored by another app version is not used.
		int registeredVersion = settings.getInt("gcm.app.version");
		int currentVersion = getAppVersion(context);
		// For example, an id stored at versionCode 3 is rejected when the app is at 4, which
		// triggers a new registration.
		if (registeredVersion != currentVersion) {
			return null;
		}
		return registrationId;
	}

	/**
	 * Stores the registration ID and the app versionCode in the settings.
	 *
	 * @param context application's context.
	 * @param regId registration ID
	 */
	private void storeRegistrationId(Context context, String regId) {
		// The version is stored with the id so getRegistrationId can reject ids from other
		// versions.
		int appVersion = getAppVersion(context);
		Settings settings = Settings.getInstance(this);
		settings.setString("gcm.id", regId);
		settings.setInt("gcm.app.version", appVersion);

	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Failing to find the app's own package is unrecoverable here and surfaces as an
			// unchecked exception.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Registers the application with GCM servers asynchronously and
	 * sends the registration ID to the backend.
	 */
	private void registerInBackground() {
		// register is a blocking network call, so it runs off the UI thread. The result message
		// reaches only onRegistered, which does nothing.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(PushServiceActivity.this);

					String regid = gcm.register(gcmSenderId);
					msg = "Device registered, registration ID=" + regid;

					// This runs on the background thread, not the UI thread.
					sendPushRegistrationIdToBackend(regid);
					
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			// Called after registration with GCM service.
			protected void onRegistered(String msg) {
			}

			// Called after registration.
			@Override
			protected void onPostExecute(String msg) {
				onRegistered(msg);
			}
		}.execute(null, null, null);
	}

	/**
	 * Sends the registration ID to the IdentityX backend so that it can send notifications to
	 * your device.
	 *
	 * @param regid The GCM registration ID.
	 * 
	 */
	public void sendPushRegistrationIdToBackend(final String regid) {
		Settings settings = Settings.getInstance(this);
		// Push notifications count as enabled when the preference was never set. With them off, or
		// with a null id, nothing is sent or stored.
		boolean enablePushNotifications = settings.getBoolean("notification_preference", true);
		
		if ((regid != null) && (enablePushNotifications)) {
			// Update the device with the push token.
			service.updateDevicePushToken(regid, new IXDeviceListener() {

				@Override
				public void deviceUpdated(IXDevice device) {
					
					// The id is stored only after the backend accepts it, so a failed update
					// leaves no stored id and registration is retried later.
					Dialog.toast(PushServiceActivity.this, getResources().getString(R.string.push_notification_register));

					// Store the registration ID so that it is not registered again.
					storeRegistrationId(PushServiceActivity.this, regid);
				}
	
				@Override
				public void deviceRequestFailed(IXError error) {
					Dialog.toast(PushServiceActivity.this, getResources().getString(R.string.push_notification_register_failed));
				}
	
				@Override
				public void deviceCodeReceived(String code, byte[] qr) {
	
				}
	
				@Override
				public void deviceListReceived(Vector devices) {
	
				}	
			});
		}
	}
	
    /**
     * The SDK has initialized the service.
     * 
     * @param userId the id of the user currently logged in.
     * @param enrolled true if the user is currently enrolled, and false otherwise. 
     */
    @Override
    public void initializeComplete(String userId, boolean enrolled) {
		BusyIndicator.setBusy(this, false);
		
		Settings settings = new Settings(this);

		if (userId != null) {
			settings.setString("user.id", userId);
		}
		settings.setBoolean("user.enrolled", enrolled);

		// Offline keys are refreshed only for enrolled users.
		if (enrolled && isOfflineKeysEnabled()) {
    		service.refreshOfflineKeys(false);
		}
		
		// If push notifications are enabled and the user is enrolled, register the device.
		if (enrolled) {
			if (gcmSenderId != null) {
				String regid = getRegistrationId(getApplicationContext());
				// Only a missing or outdated id triggers registration here. A valid stored id is
				// not sent again.
				if (regid == null) {
					registerInBackground();
				}
		    }
		}
		
		// A new notification from the launching intent is forwarded as a NOTIFICATION event
		// instead of refreshing the page. It is sent on the UI thread once the pager has laid out
		// its pages, whose receivers keep the bundle.
		if (notify) {
			runOnUiThread(new Runnable() {
				public void run() {
					view_pager.post(new Runnable() {
						public void run() {
							Events.send(getApplicationContext(), Events.Action.NOTIFICATION, Events.State.OK, pendingNotification);
						}
					});
				}
			});
		} else {
			refreshPage();
		}
    }

}
