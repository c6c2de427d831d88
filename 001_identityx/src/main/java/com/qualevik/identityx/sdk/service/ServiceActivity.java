/*
 * Base Android activity that drives a shared IXService through the screen lifecycle and acts as
 * its listener for service, device and transaction-refresh callbacks. onCreate adjusts the
 * service's capabilities, and onResume registers the event receiver, starts or clears location,
 * rebuilds the action menu and calls initialize unless a "fatal" extra or a no-refresh launch says
 * otherwise. initialize picks one of several IXService.initialize overloads from stored settings,
 * and the service answers through initializeComplete or initializeFailed, which clear the busy
 * indicator and then refresh the page or finish. Scanned QR codes come back through
 * onActivityResult and are processed, optionally after a terms dialog. The flags refreshOnResume
 * and finishOnDismiss carry a decision from one call to a later callback.
 */
package com.qualevik.identityx.sdk.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Debug;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.qualevik.identityx.api.IXDevice;
import com.qualevik.identityx.api.IXDeviceListener;
import com.qualevik.identityx.api.IXError;
import com.qualevik.identityx.api.IXQRCodeParser;
import com.qualevik.identityx.api.IXService;
import com.qualevik.identityx.api.IXServiceListener;
import com.qualevik.identityx.api.IXTracker;
import com.qualevik.identityx.api.IXTransaction;
import com.qualevik.identityx.api.IXTransactionRefreshListener;
import com.qualevik.identityx.api.IXVerifyIdentityPolicy;
import com.qualevik.identityx.api.platform.Files;
import com.qualevik.identityx.api.util.Strings;
import com.qualevik.identityx.sdk.ActionBarActivity;
import com.qualevik.identityx.sdk.BusyIndicator;
import com.qualevik.identityx.sdk.Dialog;
import com.qualevik.identityx.sdk.DisplayDeviceCodeActivity;
import com.qualevik.identityx.sdk.OfflinePinActivity;
import com.qualevik.identityx.sdk.R;
import com.qualevik.identityx.sdk.ServerConfiguration;
import com.qualevik.identityx.sdk.Settings;
import com.qualevik.identityx.sdk.capture.CaptureActivityFactory;
import com.qualevik.identityx.sdk.capture.CaptureController;
import com.qualevik.identityx.sdk.capture.OTPActivity;
import com.qualevik.identityx.sdk.fingerprint.FingerprintIdentifier;
import com.qualevik.identityx.sdk.fingerprint.FingerprintIdentifierFactory;
import com.qualevik.identityx.sdk.internal.common.Events;
import com.qualevik.identityx.sdk.internal.common.Events.Action;
import com.qualevik.identityx.sdk.internal.common.Events.State;
import com.qualevik.identityx.sdk.internal.common.IO;
import com.qualevik.identityx.sdk.internal.common.Security;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Vector;

public class ServiceActivity extends ActionBarActivity implements IXDeviceListener, IXServiceListener, IXTransactionRefreshListener, ActionMenuDialogFragment.ActionMenuDialogListener {

	/**
	 * Request code used by all three scan starters and matched in onActivityResult; results for
	 * any other code go to the superclass.
	 */
	public static final int REQUEST_SCAN = 1;

	/**
	 * Error codes compared against IXError.getCode values, integer results of failed INIT
	 * broadcasts and transaction results parsed with Strings.intValue.
	 */
	public static final int ERROR_NON_EXISTING_IDENTITY = 222;
	public static final int ERROR_MAX_RETRY_ATTEMPTS = 659;
	public static final int ERROR_LIST_SPONSORSHIPS = 611;
	public static final int ERROR_LIST_TRANSACTIONS = 612;
	public static final int ERROR_TRANSACTION_EXPIRED = 651;
	public static final int ERROR_DEVICE_NOT_FOUND = 692;
	public static final int ERROR_DEVICE_BLOCKED = 698;
	public static final int ERROR_PROFILE_BLOCKED_OR_DELETED = 741;
	public static final int ERROR_PROFILE_BLOCKED = 746;

	/**
	 * Options menu ids offset from Menu.FIRST; onCreateOptionsMenu here adds only refresh and,
	 * when the action menu has entries, actions, while onOptionsItemSelected also dispatches
	 * servers and scan.
	 */
	public static final int MENU_REFRESH = Menu.FIRST;
	public static final int MENU_ACTIONS = Menu.FIRST + 1;
	public static final int MENU_SERVERS = Menu.FIRST + 2;
	public static final int MENU_SCAN = Menu.FIRST + 3;
	public static final int MENU_LAST = Menu.FIRST + 4;

	/**
	 * Ids passed to ActionMenuDialogFragment.add and dispatched by onActionMenuItemSelected;
	 * ACTION_MENU_LAST is one past the highest id used, 5008.
	 */
	public static final int ACTION_MENU_FIRST = 5000;
	public static final int ACTION_MENU_DEVICE_ADD = 5000;
	public static final int ACTION_MENU_SERVER_ADD = 5001;
	public static final int ACTION_MENU_PROVIDER_ADD = 5002;
	public static final int ACTION_MENU_OTP = 5003;
	public static final int ACTION_MENU_OTP_REFRESH = 5004;
	public static final int ACTION_MENU_SERVERS = 5005;
	public static final int ACTION_MENU_RESET = 5006;
	public static final int ACTION_MENU_ABOUT = 5007;
	public static final int ACTION_MENU_SCAN = 5008;
	public static final int ACTION_MENU_LAST = 5009;

	protected IXService service;

	/**
	 * Read when the initialize-failure dialog is cancelled; onActivityResult sets it to false for
	 * add-merchant or verify-transaction QR codes.
	 */
	private boolean finishOnDismiss = true;
	/**
	 * Cleared by the no-refresh starters so the next onResume skips initialize, then set back to
	 * true at the end of that onResume, so it covers one resume only.
	 */
	private boolean refreshOnResume = true;
	private ActionMenuDialogFragment actionMenu = null;
	/**
	 * Static so it outlives a single activity instance; initialize compares it with the stored
	 * user code to skip a repeat initialization.
	 */
	private static String lastUserCode = null;
	protected boolean paused = false;
	/**
	 * Checked in initializeComplete to decide whether offline keys are refreshed after enrollment.
	 */
	private boolean offlineKeysEnabled = false;

	// @formatter:off
	private BroadcastReceiver eventReceiver = new BroadcastReceiver(){
		// Routes broadcasts by action: notifications go to the hook, transactions to
		// onTransactionComplete, and an INIT failure with ERROR_DEVICE_NOT_FOUND or
		// ERROR_NON_EXISTING_IDENTITY removes the stored server configuration and finishes; other
		// INIT failures are ignored here.
		public void onReceive(Context context, Intent intent){
			Action action = Events.getAction(intent);
			State state = Events.getState(intent);

			if (action == Action.NOTIFICATION) {
				onPushNotificationReceived(state, Events.getBundle(intent));
			}
			else if (action == Action.TRANSACTION) {
				onTransactionComplete(state, Events.getResult(intent), Events.getData(intent));
			}
			else if (action == Action.INIT && state == Events.State.FAIL) {
				int code = Events.getIntResult(intent);
				if (ERROR_DEVICE_NOT_FOUND == code || ERROR_NON_EXISTING_IDENTITY == code) {
					Settings.getInstance(ServiceActivity.this).removeServerConfiguration();
					onInitializeFailedDialogDismiss(true);
				}
			}
		}
	};
	// @formatter:on

	protected void onPushNotificationReceived(State state, Bundle data) {
	}

	/**
	 * A non-OK state, a null result or the enrollment marker relaunches this activity's own class
	 * with CLEAR_TOP and SINGLE_TOP, so a running instance receives onNewIntent; any other result
	 * is treated as a one-time password and shown in OTPActivity. Example: state FAIL with result
	 * "659" gives ERROR_MAX_RETRY_ATTEMPTS, so the fatal extra is added and the next onResume
	 * finishes the activity.
	 */
	protected void onTransactionComplete(State state, String result, byte[] response) {
		if (state != State.OK || result == null || result.equals(Events.RESULT_TRANSACTION_ENROLLMENT)) {
			int code = Strings.intValue(result);
			Intent i = new Intent(this, this.getClass());
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

			// fatal errors
			if (   code == ERROR_DEVICE_BLOCKED
				|| code == ERROR_PROFILE_BLOCKED
				|| code == ERROR_PROFILE_BLOCKED_OR_DELETED
				|| code == ERROR_MAX_RETRY_ATTEMPTS
			   ) {
				i.putExtra("fatal", true);
			}

			startActivity(i);
		}
		else {
			Intent i = new Intent(this, OTPActivity.class);
			i.putExtra("otp", result);
			startActivity(i);
		}
	}

	/**
	 * Because the fatal extra is set, a ServiceActivity target finishes itself in its next
	 * onResume instead of initializing.
	 */
	public static void terminate(Activity activity, Class<?> target) {
		Intent i = new Intent(activity, target);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("fatal", true);
		activity.startActivity(i);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent lets onResume read the fatal extra of a relaunch; otherwise
		// getIntent would still return the first launch intent.
		setIntent(intent);
	}

	/**
	 * Call before onResume registers the receiver, so the object unregistered in onDestroy is the
	 * one that was registered.
	 */
	public void setEventReceiver(BroadcastReceiver eventReceiver) {
		this.eventReceiver = eventReceiver;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Settings settings = new Settings(this);
		service = IXService.getInstance(this);

		// Only an existing key set to false switches to the device-locked unique id; a missing key
		// leaves the service default.
		if (settings.hasKey("device.unique.id.random")
				&& settings.getBoolean("device.unique.id.random") == false) {
			service.setDeviceLockedUniqueId();
		}

		// A null factory result or unsupported hardware leaves capabilities unchanged; supported
		// hardware adds both fingerprint activity names.
		FingerprintIdentifier fingerprint = 
			FingerprintIdentifierFactory.getInstance(this, null);
		
		if (fingerprint!= null) {
			if (fingerprint.isSupported() == true) {
				service.getCapabilities().addActivity("fingerprint");
				service.getCapabilities().addActivity("iOSFingerprint");
			}
		}

		// Defaults to true, so matchers are cleared only when the setting is explicitly false.
		if (settings.getBoolean("device.face.enabled", true) == false) {
			service.getCapabilities().clearMatchers();
		}
	}

	/**
	 * Both no-refresh starters clear refreshOnResume before launching, so returning from the
	 * started activity does not re-run initialize.
	 */
	protected void startActivityForResultWithNoRefresh(Intent i, int requestCode) {
		refreshOnResume = false;
		startActivityForResult(i, requestCode);
	}

	protected void startActivityWithNoRefresh(Intent i) {
		refreshOnResume = false;
		startActivity(i);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		paused = false;

		Events.register(this, eventReceiver);

		// Defaults to true; when turned off, any stored location is cleared rather than just
		// leaving the locator stopped.
		if (Settings.getInstance(this).getBoolean("location_preference", true)) {
			service.startLocator();
		}
		else {
			service.clearLocation();
		}

		// Rebuilt on every resume so items that depend on enrollment match the current state;
		// onCreateOptionsMenu reads this field to decide whether to add the actions item.
		actionMenu = new ActionMenuDialogFragment();
		onCreateActionMenu(actionMenu);

		Bundle bundle = getIntent().getExtras();
		// A fatal extra takes precedence: the activity finishes without initializing, whatever
		// refreshOnResume holds.
		if (bundle != null && bundle.getBoolean("fatal") == true) {
			onInitializeFailedDialogDismiss(true);
		}
		else if (refreshOnResume) {
			initialize();
		}
		refreshOnResume = true;
	}

	@Override
	public void onPause() {
		super.onPause();

		service.stopLocator();
		
		paused = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Events.unregister(this, eventReceiver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item = null;

		item = menu.add(0, MENU_REFRESH, 0, R.string.action_menu_refresh);
		item.setIcon(R.drawable.ic_menu_refresh);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		// onCreateActionMenu always adds servers and reset, so the actions item appears unless an
		// override leaves the menu empty.
		if (actionMenu != null && actionMenu.isEmpty() == false) {
			item = menu.add(0, MENU_ACTIONS, 0, "Menu");
			item.setIcon(R.drawable.ic_menu_moreoverflow);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_REFRESH:
			onActionMenuRefresh();
			return true;
		case MENU_ACTIONS:
			onActionMenu();
			return true;
		case MENU_SERVERS:
			startActivityWithNoRefresh(new Intent(this, ServerListActivity.class));
			return true;
		case MENU_SCAN:
			onActionMenuScanQRCode();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Enrolled users get four extra entries; servers and reset are always added, while the about
	 * and scan ids are dispatched but not added here.
	 */
	public void onCreateActionMenu(ActionMenuDialogFragment menu) {
		if (Settings.isEnrolled(this)) {
			menu.add(ACTION_MENU_DEVICE_ADD, getResources().getString(R.string.action_menu_device));
			menu.add(ACTION_MENU_SERVER_ADD, getResources().getString(R.string.action_menu_server));
			menu.add(ACTION_MENU_OTP, getResources().getString(R.string.action_menu_otp));
			menu.add(ACTION_MENU_OTP_REFRESH, getResources().getString(R.string.action_menu_otp_refresh));
		}
		menu.add(ACTION_MENU_SERVERS, getResources().getString(R.string.action_menu_servers));
		menu.add(ACTION_MENU_RESET, getResources().getString(R.string.action_menu_reset));
	}

	/**
	 * Unknown ids are ignored. The servers entry uses plain startActivity, so coming back triggers
	 * initialize, unlike MENU_SERVERS in the options menu.
	 */
	public void onActionMenuItemSelected(int id) {
		switch(id) {
		case ACTION_MENU_DEVICE_ADD:
			onActionMenuAddDevice();
			break;
		case ACTION_MENU_SERVER_ADD:
			onActionMenuAddServer();
			break;
		case ACTION_MENU_OTP:
			onActionMenuOneTimePassword();
			break;
		case ACTION_MENU_OTP_REFRESH:
			onActionMenuRefreshOneTimePassword();
			break;
		case ACTION_MENU_SERVERS:
			startActivity(new Intent(this, ServerListActivity.class));
			break;
		case ACTION_MENU_RESET:
			onActionMenuReset();
			break;
		case ACTION_MENU_ABOUT:
			onActionMenuAbout();
			break;
		case ACTION_MENU_SCAN:
			scanQRCode();
			break;
		}
	}

	protected void onActionMenuRefresh() {
		refreshPage();
	}

	protected void onActionMenu() {
		if (actionMenu != null) {
			actionMenu.show(getSupportFragmentManager());
		}
	}

	protected void onActionMenuAddDevice() {
		requestDeviceCode();
	}

	protected void onActionMenuOneTimePassword() {
		startActivityWithNoRefresh(new Intent(getApplicationContext(), OfflinePinActivity.class));
	}
	
	/**
	 * Sets the busy indicator before the refresh; keyRefreshComplete or keyRefreshFailed clears
	 * it.
	 */
	protected void onActionMenuRefreshOneTimePassword() {
		if (service != null) {
			BusyIndicator.setBusy(this, true, getResources().getString(R.string.offline_refresh));
			service.refreshOfflineKeys();
		}
	}

	/**
	 * Runs logcat with -d so it dumps the current log and exits, copies each line plus a newline
	 * into log.txt in the cache directory, overwriting any earlier file, and returns that file;
	 * any exception is logged and yields null.
	 */
	public static File getSystemLogFile(Context context)
	{
		try {
			 Process process = Runtime.getRuntime().exec("/system/bin/logcat -d");
			 BufferedReader bufferedReader = new BufferedReader(
			 new InputStreamReader(process.getInputStream()));
			 String filename = Files.getCacheDirectory(context) + "/log.txt";
			 FileOutputStream out = new FileOutputStream(filename, false);
		
			 String line = "";
			 while ((line = bufferedReader.readLine()) != null) {
			  out.write(line.getBytes());
			  out.write('\n');
			 }
			 
			 out.close();
			 return new File(filename);
		} catch (Exception e) {
			 Log.d(ServiceActivity.class.getSimpleName(), e.getMessage());
		}
		return null;
	}

	/**
	 * An empty user.id is shown as the NA string; the message is formatted from the application
	 * version, that value and the service unique id.
	 */
	protected void onActionMenuAbout() {
		Settings settings = Settings.getInstance(this);
		String tenant = settings.getString("user.id");
		
		if (tenant.length() == 0) {
			tenant = getResources().getString(R.string.NA);
		}
		
		String msg = getResources().getString(R.string.about_info,
				getApplicationVersion(this),
				tenant,
				IXService.getUniqueID()
				);
	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.about_title);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	/**
	 * Returns an empty string when the package lookup throws, so the about text still formats.
	 */
	public static String getApplicationVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} 
		catch(Exception e) {
			return "";
		}
	}

	protected void onActionMenuReset() {
		reset(this);
	}

	public static void reset(Activity activity) {
		reset(activity, null);
	}

	/**
	 * After confirmation the service is reset, settings are cleared and the files directory is
	 * deleted before this activity finishes; with a non-null restart class, terminate then
	 * launches it with the fatal extra. "No" only closes the dialog.
	 */
	public static void reset(final Activity activity, final Class<?> restart) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.reset_title);
		builder.setMessage(R.string.reset_confirm);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				IXService.getInstance(activity).reset();
				new Settings(activity).clear();
				Files.deleteDir(activity.getFilesDir(), false);
				activity.finish();
				if (restart != null) {
					terminate(activity, restart);
				}
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Adding a server, the scan menu entry and scanQRCode all start the same scanner with no
	 * refresh and REQUEST_SCAN.
	 */
	protected void onActionMenuAddServer() {
		startActivityForResultWithNoRefresh(new Intent(this, QRCodeScannerActivity.class), REQUEST_SCAN);
	}
	
	protected void onActionMenuScanQRCode() {
		startActivityForResultWithNoRefresh(new Intent(this, QRCodeScannerActivity.class), REQUEST_SCAN);
	}

	protected void scanQRCode() {
		startActivityForResultWithNoRefresh(new Intent(this, QRCodeScannerActivity.class), REQUEST_SCAN);
	}

	/**
	 * Hook called only after a QR code was processed successfully.
	 */
	protected void onQRCodeScanComplete(IXQRCodeParser parser) {
	}

	/**
	 * The WebView stays hidden until the page finishes loading. Agree processes the code with
	 * startMainActivity true, and cancel only clears the busy indicator that a verify-transaction
	 * scan may have set.
	 */
	protected void showTermsAndConditionsDialog(final QRCodeProcessor qrcode) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.t_and_c);
		
		WebView wv = new WebView(this);
		
	    wv.getSettings().setLoadWithOverviewMode(true);
	    wv.getSettings().setUseWideViewPort(true);
	    wv.getSettings().setSupportZoom(true);
	    wv.getSettings().setBuiltInZoomControls(true);
	    wv.setVisibility(View.GONE);
	    wv.setWebViewClient(new WebViewClient() {
	        public void onPageFinished(WebView view, String url) {
	            view.setVisibility(View.VISIBLE);
	        }
	    });

		alert.setView(wv);
		wv.loadUrl(qrcode.getParser().getTermsAndConditionUrl());

		alert.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				onProcessQRCode(qrcode, true);
			}
		});
		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Canceled.
				BusyIndicator.setBusy(ServiceActivity.this, false);
			}
		});

		alert.create().show();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		// Only RESULT_OK reads the SCAN_RESULT extra; an unparseable code shows a toast.
		// finishOnDismiss is set for any later initialize-failure dialog, and verify-transaction
		// codes show the busy indicator before processing.
		if (requestCode == REQUEST_SCAN) {
			if (resultCode == RESULT_OK) {
				String resultContents = intent.getStringExtra("SCAN_RESULT");
				final QRCodeProcessor qrcode = new QRCodeProcessor(this, service, resultContents);
				final IXQRCodeParser parser = qrcode.getParser();
				
				if (parser != null) {
					if(parser.isAddMerchant() == true || parser.isVerifyTransaction() == true){
						finishOnDismiss = false;
					} 
					else {
						finishOnDismiss = true;
					}

					if(parser.isVerifyTransaction() == true){
						BusyIndicator.setBusy(this, true);
					}
					
					if (parser.getTermsAndConditionUrl() != null) {
						showTermsAndConditionsDialog(qrcode);
					}
					else {
						onProcessQRCode(qrcode, false);
					}
					
				} 
				else {
					Toast.makeText(getApplicationContext(), R.string.qrcode_scan_error, Toast.LENGTH_LONG).show();
				}
			}
		}
		else {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	/**
	 * On success the main page is shown either by relaunching this class with CLEAR_TOP (after the
	 * terms dialog) or by selecting page 0, then the scan hook runs; on failure the busy indicator
	 * is cleared and a toast shown.
	 */
	protected void onProcessQRCode(QRCodeProcessor qrcode, boolean startMainActivity) {
		boolean success = qrcode.process();
	
		if (success) {
			if (startMainActivity) {
				// Redisplay the main page of the activity.
            	Intent i = new Intent(this, this.getClass());
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            } else {
                selectPage(0); 
            }
			
			onQRCodeScanComplete(qrcode.getParser());
		}
		else {
			BusyIndicator.setBusy(this, false);
			Toast.makeText(getApplicationContext(), R.string.qrcode_scan_error, Toast.LENGTH_LONG).show();
		}
	}

	public void enableDebugMode(boolean enabled) {
		Settings.getInstance(this).setBoolean("debug_preference", enabled);
	}

	public void enableLocalFaceQualityCheck(boolean enabled) {
		Settings.getInstance(this).enableLocalFaceQualityCheck(enabled);
	}

	protected void enableSponsorshipTransactions(boolean enabled) {
		service.enableSponsorShips(enabled);
	}

	protected void enableOfflineKeys(boolean enabled) {
		offlineKeysEnabled = enabled;
	}

	protected boolean isOfflineKeysEnabled() {
		return offlineKeysEnabled;
	}

	public void setTracker(IXTracker tracker) {
		if (service != null) {
			service.setTracker(tracker);
		}
	}

	public void setServiceVersion(String version) {
		if (service != null) {
			service.setServiceVersion(version);
		}
	}

	public void setTrustedCertificate(InputStream is) throws Exception {
		if (service != null) {
			service.setTrustedCertificate(IO.read(is));
		}
	}

	public void setTrustedCertificateAsset(String file) throws Exception {
		setTrustedCertificate(IO.getAssetInputStream(this, file));
	}

	/**
	 * Returns true only when Security.frisat() is false and either this is a debug build or
	 * neither Security.isDebugging nor an attached debugger is seen; otherwise IXError(122) goes
	 * to initializeFailed. Example: a release build with a debugger connected returns false.
	 */
	protected boolean onBeginInitialize() {
		if (Security.frisat()) {
			initializeFailed(new IXError(122));
			return false;
		}

		if (Security.isDebugBuild(this) || (!Security.isDebugging(this) && !Debug.isDebuggerConnected())) {
			return true;
		}

		initializeFailed(new IXError(122));
		return false;
	}

	/**
	 * The busy indicator appears only if the service was already initialized. An empty user code
	 * uses the overload with user id, auth, server and the inverted enrolled flag; an enrolled
	 * user uses the user-id overload; an unenrolled user code goes through the gateway,
	 * repeat-code and server checks below.
	 */
	protected void initialize() {
		if (onBeginInitialize() == false) {
			return;
		}
		
		if (service.isInitialized()) {
			BusyIndicator.setBusyWithoutProgress(this, getResources().getString(R.string.please_wait));
		}

		Settings settings = new Settings(this);
		service.enableLogging(settings.getBoolean("debug_preference"));

		settings.getString("server.auth");
		String server = settings.getString("server");
		String user = settings.getString("user.code");
		settings.getInt("user.type");
		boolean enrolled = settings.getBoolean("user.enrolled");

		if (!"".equals(user)) {
			if (!enrolled) {
				if ("".equals(server)) {
					String deviceGateway = service.getDeviceGateway();
					/* If the Gateway URL is returned by the service, update it on the user settings. */
					if (deviceGateway != null && deviceGateway.length() != 0) {
						settings.setString("server", deviceGateway);
					}					
				}
				if (user.equals(lastUserCode) && service.getEnrollPolicy() != null) {
					// The same user code was used on the last initialisation and the
					// service already holds an enroll policy, so initialisation is
					// skipped and enrolment can continue.
					BusyIndicator.setBusy(this, false);
					initializeComplete(null, false);
				} 
				else {
					if (settings.getString("server").equals("")) {
						// No server URL: initialise with the user code only and
						// remember the user code used for this initialisation.
						lastUserCode = user;

						service.initialize(settings.getString("user.code"), settings.getString("server.auth"), this);
					}
					else {
						// User code and server URL are known.
						service.initialize(settings.getString("user.id"), settings.getString("server.auth"), settings.getString("server"), settings.getString("user.code"), this);
					}
				}
			}
			else {
				// enrolled is true in this branch, so the second argument is always false.
				service.initialize(settings.getString("user.id"),!settings.getBoolean("user.enrolled"), this);
			}
		}
		else {
			service.initialize(settings.getString("user.id"), settings.getString("server.auth"), settings.getString("server"), this,!settings.getBoolean("user.enrolled"));					
		}
	}

	public IXService getService() {
		return service;
	}

	public void setCaptureActivityFactory(CaptureActivityFactory factory) {
		CaptureController.getInstance().setActivityFactory(factory);
	}

	public void startTransaction(IXTransaction transaction) {
		if (transaction.canVerifyTransaction()) {
			CaptureController controller = CaptureController.getInstance();
			controller.setTransaction(transaction);
			controller.start(this);
		}
		else  {
			Dialog.show(this, getResources().getString(R.string.transaction_not_supported));
		}
	}

	public void startTransaction(IXVerifyIdentityPolicy verifyIdentityPolicy, String merchantId) {
		if (service != null) {
			startTransaction(service.createTransaction(verifyIdentityPolicy, merchantId, "Verify Identity"));
		}
	}
	
	public void startTransaction(String userId, String verifyIdentityPolicyID, String merchantId, String message) {
		if (service != null) {
			service.createTransaction(userId, verifyIdentityPolicyID, merchantId, message);
		}
	}
	
	public void requestTransaction(String merchantId, String transactionId) {
		if (service != null) {
			service.requestTransaction(transactionId, merchantId);
		}
	}

	/**
	 * A null userId, as passed by the repeat-code path in initialize, keeps the stored user.id;
	 * the enrolled flag is always overwritten, and offline keys are refreshed only when enrolled
	 * and offline keys are enabled.
	 */
	public void initializeComplete(String userId, boolean hasEnrollmentData) {
		BusyIndicator.setBusy(this, false);

		Settings settings = new Settings(this);
		if (userId != null) {
			settings.setString("user.id", userId);
		}
		settings.setBoolean("user.enrolled", hasEnrollmentData);
		if (hasEnrollmentData) {
			if (isOfflineKeysEnabled()) {
				service.refreshOfflineKeys(false);
			}
		}

		refreshPage();
	}

	/**
	 * true finishes the activity, false refreshes the page.
	 */
	protected void onInitializeFailedDialogDismiss(boolean finish) {
		if(finish){
			finish();
		}
		else{
			refreshPage();
		}
	}

	/**
	 * A null error only clears the busy indicator. For device-not-found or non-existing identity
	 * the certificate is removed using the stored server before the server configuration is
	 * removed, since that removal clears the value being read.
	 */
	public void initializeFailed(IXError error) {
		BusyIndicator.setBusy(this, false);

		if (error != null) {
			final int code = error.getCode();
    
			if (code == ERROR_DEVICE_NOT_FOUND || code == ERROR_NON_EXISTING_IDENTITY) {
				Settings settings = Settings.getInstance(this);
				IXService.getInstance(this).removeCertificate(settings.getString("server"));
				settings.removeServerConfiguration();
			}

			DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// A network error never finishes the activity; it refreshes the page instead. Other
					// codes follow finishOnDismiss, which is then set back to true so a false
					// value from a QR scan applies to one dialog only.
					onInitializeFailedDialogDismiss(code == IXService.IX_ERROR_NETWORK? false : finishOnDismiss);
					finishOnDismiss = true;
				}
			};
			Dialog.show(this, null, error.getFriendlyMessage(), listener);
		}
	}

	/**
	 * Starts capture or shows the not-supported dialog, then clears the busy indicator set by
	 * whoever requested the transaction.
	 */
	public void transactionReceived(IXTransaction transaction) {
		startTransaction(transaction);
		BusyIndicator.setBusy(this, false);
	}

	public void keyRefreshComplete() {
		BusyIndicator.setBusy(this, false);
		Dialog.toast(this, getResources().getString(R.string.offline_refresh_message));
	}
	
	public void keyRefreshFailed(IXError error) {
		BusyIndicator.setBusy(this, false);
		Dialog.show(this, error.getFriendlyMessage());
	}
	
	@Override
	public void cancel() {
	}

	@Override
	public void progress(String message) {
	}

	public List<ServerConfiguration> getServerConfigurations() {
		return Settings.getInstance(this).getServerConfigurationList();
	}

	/**
	 * Does nothing, not even the busy indicator, when the service is not enrolled; the result
	 * arrives in deviceCodeReceived or deviceRequestFailed.
	 */
	public void requestDeviceCode() {
		if (service.isEnrolled()) {
			BusyIndicator.setBusy(this, true);
			service.requestDeviceCode(this);
		}
	}

	/**
	 * Passes the code text and the QR image bytes to the display activity under "code" and "qr".
	 */
	public void deviceCodeReceived(String code, byte[] qrcode) {
		BusyIndicator.setBusy(this, false);
		Intent i = new Intent(this, DisplayDeviceCodeActivity.class);
		i.putExtra("code", code);
		i.putExtra("qr", qrcode);
		startActivity(i);
	}

	public void deviceRequestFailed(IXError error) {
		BusyIndicator.setBusy(this, false);
		Dialog.show(this, error.getFriendlyMessage());
	}

	@Override
	public void deviceListReceived(Vector<IXDevice> deviceList) {
		// No implementation.
	}

	@Override
	public void deviceUpdated(IXDevice device) {
		// No implementation.
	}

	/**
	 * Shows the busy indicator until transactionRefreshComplete or transactionRefreshFailed; the
	 * completed list is discarded here.
	 */
	public void refreshTransactions() {
		BusyIndicator.setBusy(this, true);
		service.refreshTransactions(this);
	}
	
	public void transactionRefreshComplete(Vector<IXTransaction> transactions) {
		BusyIndicator.setBusy(this, false);
	}

	public void transactionRefreshFailed(IXError error) {
		BusyIndicator.setBusy(this, false);
		Dialog.show(this, error.getFriendlyMessage());
	}

}
