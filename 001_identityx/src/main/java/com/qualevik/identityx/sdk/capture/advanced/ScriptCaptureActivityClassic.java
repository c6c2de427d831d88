/*
 * Drives an IXScriptRunner for the controller's transaction and acts as its IXFactorHandler,
 * showing one script fragment per factor. onCreate sets options from the intent and, for
 * enrollment, queues the script's actions on the CaptureController. onResume registers the
 * broadcast receiver and runs the script. Capture callbacks swap in the fragment from the activity
 * factory and forward layout and speech events to it, while SCRIPT broadcasts advance or stop the
 * runner. When the script completes, an enrollment transaction gets challenge-key metadata on its
 * image factor before the controller moves on, and the activity finishes.
 */
package com.qualevik.identityx.sdk.capture.advanced;

import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.qualevik.identityx.api.IXError;
import com.qualevik.identityx.api.IXResponse;
import com.qualevik.identityx.api.IXService;
import com.qualevik.identityx.api.IXTransaction;
import com.qualevik.identityx.api.script.IXDefaultScriptHandler;
import com.qualevik.identityx.api.script.IXFactor;
import com.qualevik.identityx.api.script.IXFactorHandler;
import com.qualevik.identityx.api.script.IXFactorLayout;
import com.qualevik.identityx.api.script.IXFactorProperties;
import com.qualevik.identityx.api.script.IXScript;
import com.qualevik.identityx.api.script.IXScriptRunner;
import com.qualevik.identityx.sdk.Dialog;
import com.qualevik.identityx.sdk.R;
import com.qualevik.identityx.sdk.capture.CaptureActivity;
import com.qualevik.identityx.sdk.capture.CaptureActivityFactory;
import com.qualevik.identityx.sdk.capture.CaptureController;
import com.qualevik.identityx.sdk.internal.common.Events;
import com.qualevik.identityx.sdk.internal.common.SecureKeys;
import com.qualevik.identityx.sdk.internal.script.ScriptFactorFragment;
import com.qualevik.identityx.sdk.internal.verifier.FaceLEVerifier;
import com.qualevik.identityx.sdk.service.ServiceActivity;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

public class ScriptCaptureActivityClassic extends CaptureActivity implements IXFactorHandler {
	private final String TAG = "DAON";
	// --------------------------------------------------------------------- Constants
	public final static int MENU_OPTIONS = Menu.FIRST;

	// --------------------------------------------------------------------- Member Variables
	private IXScriptRunner scriptRunner;
	/**
	 * Set in capturePrepare, which must run before the layout and speech callbacks that call into
	 * this fragment.
	 */
	private ScriptFactorFragment currentFragment = null;
	/**
	 * Handed to each QuestionsScriptFragment made for a text factor in the SecQA script.
	 */
	private List<String> questionList = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Start the script runner
		IXTransaction transaction = CaptureController.getInstance().getTransaction();
		if (transaction != null) {
			scriptRunner = new IXScriptRunner(transaction);

			// Get options from the intent
			Bundle extras = getIntent().getExtras();
			// Without extras the runner keeps its own default options.
			if (extras != null) {
				int enrollOption = extras.getInt("option-enroll", 0);
				int verifyOption = extras.getInt("option", 0);

				// Set currently active options
				scriptRunner.setOptions(enrollOption, verifyOption);
			}

			if (transaction.isEnrollment()) {
				// Enrollment expands the script into controller actions. An empty script is
				// flagged so that scriptCompleted still advances the controller.
				Vector actions = scriptRunner.convertScriptToActions();
				CaptureController.getInstance().addActions(actions);
				if (scriptRunner.getScript().getNumberOfFactors() == 0) {
					hasNoFactors = true;
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Enable options menu only if several verification options are available
		if (scriptRunner != null && scriptRunner.getVerifyOptions().size() > 1) {
			MenuItem mi = menu.add(Menu.NONE, MENU_OPTIONS, Menu.NONE, R.string.action_menu_options);
			mi.setIcon(R.drawable.ic_menu_options);
			mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_OPTIONS:
			openOptions();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void openOptions() {
		startActivity(new Intent(this, ScriptOptionsActivity.class));
		finish();
	}

	/**
	 * Runs on a thread of its own that the calling thread (the script runner's) waits for, so
	 * the metadata is in place before scriptCompleted moves on. Only the first factor named "image" is handled, whether or not
	 * creating the keys succeeds.
	 */
	private void addChallengeKeyMetadata(final IXTransaction transaction) {
		Thread worker = new Thread(new Runnable() {
			public void run() {
				Vector<IXFactor> factors = transaction.getBiometrics().getFactors();
				for (Enumeration<IXFactor> list = factors.elements(); list.hasMoreElements();) {
					IXFactor factor = list.nextElement();
					String factorName = factor.getName();
					// If we have an image factor lets generate a keypair for the challenge and send the public key with the image factor as metadata
					if ("image".equals(factorName)) {
						try {
							SecureKeys keys = new SecureKeys(ScriptCaptureActivityClassic.this, factorName);
							// The Base64 public key, its alias and its algorithm are attached to
							// the image factor as three metadata entries.
							factor.addMetadata("ChallengeKey", keys.getEncodedPublicKeyAsBase64());
							factor.addMetadata("ChallengeKeyIdentifier", keys.getAlias());
							factor.addMetadata("ChallengeKeyAlgorithm", keys.getKeyAlgorithm());
						} catch (Exception ex) {
							Log.e(TAG, ex.getMessage());
						}
						break;
					}
				}
			}
		});
		worker.start();
		try {
			// Blocks the calling thread until the worker is done; an interrupt ends the wait and
			// is ignored.
			worker.join();
		} catch (InterruptedException e) {
		}
	}

	private void runScript() {
		try {
			scriptRunner.run(new IXDefaultScriptHandler(this) {
				@Override
				public void scriptStarted(IXScript script) {
					// A script with no factors is stopped at once instead of capturing anything.
					if (script.getNumberOfFactors() == 0) {
						scriptRunner.stop();
					}
				}

				@Override
				public void scriptCompleted(IXScript script, boolean cancelled) {
					CaptureController controller = CaptureController.getInstance();
					// For enrollment, the controller advances when the script had no factors or
					// was not cancelled; otherwise a TRANSACTION failure is broadcast. For
					// verification it advances only when the script was not cancelled. Every path
					// finishes the activity.
					if (controller.getTransaction().isEnrollment()) {
						addChallengeKeyMetadata(controller.getTransaction());
						if (hasNoFactors) {
							// Reset so the flag does not carry into a later completion.
							hasNoFactors = false;
							controller.next(ScriptCaptureActivityClassic.this);
						} else if (!cancelled) {
							controller.next(ScriptCaptureActivityClassic.this);
						} else {
							Events.send(ScriptCaptureActivityClassic.this, Events.Action.TRANSACTION, Events.State.FAIL);
						}
					} else if (!cancelled) {
						controller.next(ScriptCaptureActivityClassic.this);
					}
					finish();
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered before the script runs so that factor and SCRIPT broadcasts sent during the
		// run are received; onPause unregisters it after stopping the runner.
		Events.register(this, eventReceiver);
		runScript();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (scriptRunner != null) {
			scriptRunner.stop();
		}
		Events.unregister(this, eventReceiver);
	}

	private void showMessageResource(int id) {
		showDialog(getResources().getString(id));
	}

	private void showDialog(String message) {
		try {
			Dialog.show(this, null, message, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the dialog reports an INIT failure with
					// ERROR_NON_EXISTING_IDENTITY for add-device and enrollment transactions, then
					// cancels the runner in every case.
					IXTransaction transaction = scriptRunner.getTransaction();
					if (transaction != null) {
						if (transaction.isAddDevice() || transaction.isEnrollment()) {
							Events.send(ScriptCaptureActivityClassic.this, Events.Action.INIT, Events.State.FAIL, ServiceActivity.ERROR_NON_EXISTING_IDENTITY);
						}
					}
					scriptRunner.cancel();
				}
			});
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage());
		}
	}

	private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Events.Action eventAction = Events.getAction(intent);

			switch (eventAction) {
			case SCRIPT: {
				Events.State eventState = Events.getState(intent);
				// SCRIPT broadcasts drive the runner: OK moves it to the next factor, and any
				// other state stops it.
				if (eventState == Events.State.OK) {
					scriptRunner.next();
				} else {
					scriptRunner.stop();
				}
			}
				break;
			case FACE:
			case KNOWLEDGE:
			case VOICE:
			case FINGERPRINT: {
				int result = Events.getIntResult(intent);
				Events.State eventState = Events.getState(intent);
				// Only failures show a dialog, checked in this order: expired transaction, either
				// retry-limit code, then ERROR_ENROLL from the face step. Other failure codes show
				// nothing.
				if (eventState == Events.State.FAIL) {
					if (result == ServiceActivity.ERROR_TRANSACTION_EXPIRED) {
						showDialog(IXError.getFriendlyMessage(result));
					} else if ((result == IXResponse.IX_PROCESSING_RESULT_MAX_RETRIES) || (result == IXResponse.MAX_RETRIES_ERROR)) {
						showMessageResource(R.string.script_retry_limit_message);
					} else if ((eventAction == Events.Action.FACE) && (result == Events.ERROR_ENROLL)) {
						showMessageResource(R.string.script_enroll_failed_message);
					}
				}
			}
				break;
			default:
				break;
			}
		}
	};

	private boolean hasNoFactors = false;

	// ------------------------------------------------------------------------- IXFactorHandler interface

	private boolean isSecurityQuestionsScript(IXFactor factor) {
		// Decided by the script's name alone; the factor argument is not read.
		return scriptRunner.getScript().getName().equals("SecQA");
	}

	@Override
	public void capturePrepare(IXFactor factor, IXFactorProperties props, byte[] data) {
		// Every factor gets the same silence threshold, and text-prompted factors also have
		// silence detection turned off.
		factor.setSpeechSilenceThreshold(2000);

		if (factor.getName().equals("text-prompted")) {
			factor.disableSilenceDetection();
		}

		CaptureActivityFactory factory = CaptureController.getInstance().getActivityFactory();

		// Special handling for text unless we are doing security questions
		if (factor.getName().equals("text")) {
			// See if we have a script named "SecQA"
			if (isSecurityQuestionsScript(factor)) {
				currentFragment = new QuestionsScriptFragment(questionList);
			} else {
				currentFragment = factory.getScriptFragment(factor.getName());
			}
		} else { // Get the factory to build the correct fragment based on the factor name
			currentFragment = factory.getScriptFragment(factor.getName());
		}

		try {
			if (currentFragment != null) {
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				// Each fragment gets a FaceLEVerifier, whatever its factor type, before it is
				// committed into fullscreen_content.
				currentFragment.setVerifier(new FaceLEVerifier(this));
				transaction.replace(R.id.fullscreen_content, currentFragment);
				transaction.commit();

				// If initialize returns false, the user sees script_not_supported; a factor the
				// factory has no fragment for shows script_factor_not_supported.
				if (!currentFragment.initialize(scriptRunner, factor, props, data)) {
					showMessageResource(R.string.script_not_supported);
				}
			} else {
				showMessageResource(R.string.script_factor_not_supported);
			}
		} catch (Exception ex) {
			// Failures while swapping the fragment are only logged.
			Log.d(TAG, ex.getMessage());
		}
	}

	@Override
	public void captureLayoutChanged(IXFactor factor, IXFactorLayout layout, int serial, int total) {
		// Layout and speech callbacks forward to currentFragment and rely on capturePrepare having
		// set it.
		currentFragment.updateLayout(layout);
	}

	@Override
	public void captureSpeechDetected(IXFactor factor, IXFactorLayout layout, IXFactor.Speech speech) {
	}

	@Override
	public void captureFinished(IXFactor factor, boolean canceled) {
		if (canceled) {
			// A cancelled capture cancels both the runner and the IXService request and closes the
			// screen; a capture that was not cancelled does nothing here.
			scriptRunner.cancel();
			IXService.getInstance(this).cancel();
			finish();
		}
	}

	@Override
	public void captureFailed(IXFactor factor, IXError error) {
	}

	@Override
	public void captureSpeechSilenceDetected(IXFactor factor) {
		currentFragment.silenceDetected();
	}

	@Override
	public void captureSpeechDetected(IXFactor factor, int threshold, int level) {
		currentFragment.speechDetected(threshold, level);
	}

	@Override
	public void captureSpeechResultAvailable(IXFactor factor) {
		currentFragment.speechResultAvailable();
	}
}
