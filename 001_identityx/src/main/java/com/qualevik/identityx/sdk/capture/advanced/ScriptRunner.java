package com.qualevik.identityx.sdk.capture.advanced;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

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
import com.qualevik.identityx.api.script.IXScriptOption;
import com.qualevik.identityx.api.script.IXScriptRunner;
import com.qualevik.identityx.sdk.Dialog;
import com.qualevik.identityx.sdk.R;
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

/**
 * Drives an IXScriptRunner for one transaction. It shows a fragment per factor and reacts to
 * broadcast events. Subclasses get onCaptureFinished only when a capture is cancelled.
 */
public abstract class ScriptRunner implements IXFactorHandler {

	private final String LOG_TAG = "DAON";
	private Activity activity = null;
	private IXTransaction transaction = null;
	private IXScriptRunner scriptRunner = null;
	private ScriptFactorFragment factorFragment = null;
	private boolean completeWithoutCapture = false;
	private List <String> questions = new ArrayList <>();

	public abstract void onCaptureFinished();
	
	/**
	 * Constructor.
	 */
	public ScriptRunner(Activity activity, IXTransaction transaction) {
		this.activity = activity;
		this.transaction = transaction;
		// scriptRunner exists only for a non-null transaction. Every method except stop()
		// dereferences it.
		if (transaction != null ) {
			scriptRunner = new IXScriptRunner(transaction);
		}
	}

	/**
	 * @param enroll_option
	 * @param verify_option
	 */
	public void setOptions(int enroll_option, int verify_option) {
		// Argument order is enroll first, then verify. ScriptOptionsActivity passes them the other
		// way round in its intent.
		scriptRunner.setOptions(enroll_option, verify_option);

		// Add the script's actions to the controller when enrolling.
		if (transaction.isEnrollment()) {
			// Only enrollment adds the script's actions to the controller. A zero-factor script is
			// flagged so scriptCompleted skips the cancel event.
			Vector actions = scriptRunner.convertScriptToActions();
			CaptureController.getInstance().addActions(actions);
			// No capture needed if the script has no factors.
			if (scriptRunner.getScript().getNumberOfFactors() == 0) {
				completeWithoutCapture = true;
			}
		}

	}

    /**
     * True only with more than one verify option.
     */
    public boolean hasOptions() {
        return (scriptRunner.getVerifyOptions().size() > 1);
    }

    public Vector<IXScriptOption> getOptions() {
        if (transaction.isEnrollment()) {
            return scriptRunner.getEnrollOptions();
        } else {
            return scriptRunner.getVerifyOptions();
        }
    }

    /**
     * Adds challenge-key metadata to the first "image" factor only. It runs on a thread of its own
     * that the calling thread (the script runner's) waits for, so the metadata is there before
     * the caller goes on. Failures are
     * only logged.
     */
    private void addChallengeKeys(final IXTransaction transaction) {
        Thread worker = new Thread(new Runnable() {
            public void run() {
                Enumeration enumeration = transaction.getBiometrics().getFactors().elements();
                while (enumeration.hasMoreElements()) {
                    IXFactor factor = (IXFactor) enumeration.nextElement();
                    String name = factor.getName();
                    // Look for the image biometric.
                    if ("image".equals(name)) {
                        try {
                            SecureKeys container = new SecureKeys(activity, name);
                            factor.addMetadata("ChallengeKey", container.getEncodedPublicKeyAsBase64());
                            factor.addMetadata("ChallengeKeyIdentifier", container.getAlias());
                            factor.addMetadata("ChallengeKeyAlgorithm", container.getKeyAlgorithm());
                        } catch (Exception e) {
                            Log.e(LOG_TAG, e.getMessage());
                        }
                        break;
                    }

                }
            }
        });
        worker.start();
        try {
            worker.join();
        } catch (InterruptedException e) {
        }
    }

	/**
	 * Start the processing of a set of biometrics required for a script.
	 */
	public void start() {
		// Registered before run() so SCRIPT events during the run are received. stop() must be
		// called to unregister.
		Events.register(activity, eventReceiver);
        try {
            scriptRunner.run(new IXDefaultScriptHandler(this) {
                @Override
                public void scriptStarted(IXScript script) {
                    // A script with no factors is stopped at once and goes straight to
                    // scriptCompleted.
                    if (script.getNumberOfFactors() == 0) {
                        // No biometrics to capture.
                        scriptRunner.stop();
                    }
                }
                @Override
                public void scriptCompleted(IXScript script, boolean cancelled) {

                    CaptureController controller = CaptureController.getInstance();
                    // This reads the controller's current transaction, not the one passed to the
                    // constructor.
                    IXTransaction transaction = controller.getTransaction();
                    if (transaction.isEnrollment()) {
                        // Always create a new pair of challenge keys when enrolling.
                        addChallengeKeys(transaction);
                        if (completeWithoutCapture) {
                            // The script had no factors to capture.
                            completeWithoutCapture = false;
                            onScriptCompleted(controller, false);
                        } else {
                            if (cancelled) {
                                //Cancelled.
                                Events.send(activity, Events.Action.TRANSACTION, Events.State.FAIL);
                            }
                            onScriptCompleted(controller, cancelled);
                        }
                    } else {
                        onScriptCompleted(controller, cancelled);
                    }
                }
            });
        } catch (Exception exception) {
            // Failures from run() are only printed, and the caller is not told.
            exception.printStackTrace();
		}
	}

	/**
	 * Override this method to customize processing when the script is completed.
	 * @param controller
	 * @param cancelled
	 */
	public void onScriptCompleted(CaptureController controller, boolean cancelled) {
		// The controller moves on only when the script was not cancelled.
		if (!cancelled) {
			controller.next(activity);
		}
	}

	/**
	 * Clean up resources
	 */
	public void stop() {
		Events.unregister(activity, eventReceiver);
		if (scriptRunner != null) {
			scriptRunner.stop();
		}
	}

    private void showResourceMessage(int resourceId) {
        showMessage(activity.getResources().getString(resourceId));
    }
	
    private void showMessage(String message) {
        try {
            // Cancelling the dialog cancels the script. For enrollment or add-device, it first
            // broadcasts INIT FAIL with result 222.
            Dialog.show(activity, null, message, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    IXTransaction transaction = scriptRunner.getTransaction();
                    if (transaction != null && 
                            (transaction.isAddDevice() || transaction.isEnrollment())) {
                        Events.send(activity, Events.Action.INIT, Events.State.FAIL, ServiceActivity.ERROR_NON_EXISTING_IDENTITY);
                    }
                    scriptRunner.cancel();
                }
            });
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        }
    }

    /**
     * SCRIPT OK moves to the next factor, and any other SCRIPT state stops the script. Factor
     * events are acted on only in the FAIL state. Unlisted error codes show nothing.
     */
    private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Events.Action action = Events.getAction(intent);
			switch (action) {
			case SCRIPT:
				Events.State state = Events.getState(intent);
				if (state == Events.State.OK) {
					scriptRunner.next();
				} else {
					scriptRunner.stop();
				}
				break;
			case FACE:
			case FINGERPRINT:
			case VOICE:
			case KNOWLEDGE:
				int error = Events.getIntResult(intent);
				if (Events.getState(intent) == Events.State.FAIL) {
					if (error == ServiceActivity.ERROR_TRANSACTION_EXPIRED
							|| error == 200) {
						showMessage(IXError.getFriendlyMessage(error));
					} else if (error == IXResponse.IX_PROCESSING_RESULT_MAX_RETRIES
							|| error == IXResponse.MAX_RETRIES_ERROR) {
					    showResourceMessage(R.string.script_retry_limit_message);
					} else if (action == Events.Action.FACE
							&& error == Events.ERROR_ENROLL) {
					    showResourceMessage(R.string.script_enroll_failed_message);
					}
				}
			}
		}
	};
    
    /**
     * Used to identify if the current script is the "SecQA" script, so the
     * fragment UI can differentiate between it and other scripts containing
     * factor text.
     * 
     * @param factor
     * @return
     */
	private boolean isSecQaScript(IXFactor factor) {
	    // The check uses the script's name, not the factor.
	    return (scriptRunner.getScript().getName().equals("SecQA"));
	}

    
	/* (non-Javadoc)
	 * @see com.qualevik.identityx.api.script.IXFactorHandler#capturePrepare(com.qualevik.identityx.api.script.IXFactor, com.qualevik.identityx.api.script.IXFactorProperties, byte[])
	 */
	public void capturePrepare(IXFactor factor, IXFactorProperties properties, byte[] challenge) {
	    // Ensure the Voice Silence detection is increased to 2 seconds.
	    factor.setSpeechSilenceThreshold(2000L);
        // The 2000 ms threshold is set first. "text-prompted" factors then have silence detection
        // turned off completely.
        if (factor.getName().equals("text-prompted")) {
            factor.disableSilenceDetection();
        }
		CaptureActivityFactory captureActivityFactory = CaptureController.getInstance().getActivityFactory();

        if (factor.getName().equals("text")) {
            // "text" factors in the SecQA script share this runner's single questions list across
            // factors.
            if (isSecQaScript(factor)) {
                // Security questions are shown by a dedicated fragment.
                factorFragment = new QuestionsScriptFragment(questions);
            } else {
                factorFragment = captureActivityFactory.getScriptFragment(factor.getName());
            }
        } else {
            factorFragment = captureActivityFactory.getScriptFragment(factor.getName());
        }
	    try {
			if (factorFragment != null) {
				// The fragment is shown before initialize(). If initialize() returns false, it
				// stays shown under the "not supported" message.
				factorFragment.setVerifier(new FaceLEVerifier(activity));
				onReplaceFragment(factorFragment, R.id.fullscreen_content);
				if (!factorFragment.initialize(scriptRunner, factor, properties, challenge)) {
					showResourceMessage(R.string.script_not_supported);
				}
			} else {
				showResourceMessage(R.string.script_factor_not_supported);
			}
		} catch (Exception e) {
	        // Exceptions here are logged at debug level only, and the capture is not cancelled.
	        Log.d(LOG_TAG, e.getMessage());
		}
	}

	/**
	 * Override this method to customize how the fragments associated with a script are displayed.
	 * @param fragment
	 * @param resource
	 */
	public void onReplaceFragment(ScriptFactorFragment fragment, int resource) {
        // commit() is asynchronous, so the fragment may not be attached yet when this returns.
        FragmentTransaction fragmentTransaction = activity.getFragmentManager().beginTransaction();
        fragmentTransaction.replace(resource, fragment);
        fragmentTransaction.commit();
	}

	/* (non-Javadoc)
	 * @see com.qualevik.identityx.api.script.IXFactorHandler#captureLayoutChanged(com.qualevik.identityx.api.script.IXFactor, com.qualevik.identityx.api.script.IXFactorLayout, int, int)
	 */
	public void captureLayoutChanged(IXFactor factor,
			IXFactorLayout factorLayout, int index, int max) {
		// Send the layout to the fragment.
		factorFragment.updateLayout(factorLayout);
	}

	/* (non-Javadoc)
	 * @see com.qualevik.identityx.api.script.IXFactorHandler#captureFinished(com.qualevik.identityx.api.script.IXFactor, boolean)
	 */
	public void captureFinished(IXFactor factor, boolean cancelled) {
		// Only cancellation is handled here. A normal end arrives through scriptCompleted.
		if (cancelled) {
			scriptRunner.cancel();
			IXService.getInstance(activity).cancel();
			onCaptureFinished();
		}
	}

	/* (non-Javadoc)
	 * @see com.qualevik.identityx.api.script.IXFactorHandler#captureFailed(com.qualevik.identityx.api.script.IXFactor, com.qualevik.identityx.api.IXError)
	 */
	public void captureFailed(IXFactor factor, IXError error) {
        // Ignored in this example.
	}

	/**
	 * Voice Methods
	 * Support methods for displaying the audio levels
	 * No visual indication needed for voice print.
	 */
	public void captureSpeechDetected(IXFactor factor, IXFactorLayout layout, IXFactor.Speech status) {
	    // No status needed - the UI will show a mic graphic that changes when speech is detected.
	}
	
    public void captureSpeechSilenceDetected(IXFactor factor) {
        factorFragment.silenceDetected();
    }

	public void captureSpeechDetected(IXFactor factor, int threshold, int level) {
	    factorFragment.speechDetected(threshold, level);
	}

	public void captureSpeechResultAvailable(IXFactor factor) {
	    factorFragment.speechResultAvailable();
	}

}
