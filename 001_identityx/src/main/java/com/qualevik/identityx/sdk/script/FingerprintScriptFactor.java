/*
 * Drives a fingerprint check through a FingerprintIdentifier obtained in create, with this object
 * as its listener. updateLayout starts capture unless captureAtStartup was turned off.
 * startCapture initializes the identifier, onInitializeComplete then opens the identify dialog on
 * the UI thread, and onIdentifyComplete turns the outcome into a MATCH or NO_MATCH result
 * submitted through the script. Initialization failures lead either to a not-supported dialog or
 * to an offer to register a finger. On success, the password step is marked accepted and then the
 * face step is checked, which initialize already marked accepted.
 */
package com.qualevik.identityx.sdk.script;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.qualevik.identityx.api.IXResponse;
import com.qualevik.identityx.api.network.RequestAdapter;
import com.qualevik.identityx.api.network.Response;
import com.qualevik.identityx.api.script.IXFactor;
import com.qualevik.identityx.api.script.IXFactorLayout;
import com.qualevik.identityx.api.script.IXFactorProperties;
import com.qualevik.identityx.api.script.IXScriptRunner;
import com.qualevik.identityx.sdk.Dialog;
import com.qualevik.identityx.sdk.R;
import com.qualevik.identityx.sdk.fingerprint.FingerprintIdentifier;
import com.qualevik.identityx.sdk.fingerprint.FingerprintIdentifierFactory;
import com.qualevik.identityx.sdk.fingerprint.FingerprintIdentifierListener;
import com.qualevik.identityx.sdk.internal.common.Events;

public class FingerprintScriptFactor extends UAPScriptFactor implements FingerprintIdentifierListener {

	private FingerprintIdentifier identifier = null;
	/**
	 * When false, updateLayout does nothing, and capture has to be started by calling
	 * startCapture.
	 */
	private boolean captureAtStartup = true;

	public void create(final Activity activity) {
		super.create(activity);		
		identifier = FingerprintIdentifierFactory.getInstance(activity, this);
	}

    public void resume() {
    	super.resume();
    }

    /**
     * Cancels any running identification when paused, after the base pause has run.
     */
    public void pause() {
    	super.pause();
        if(identifier != null) {
        	identifier.cancel();
        }
    }	

	public boolean initialize(final IXScriptRunner script, final IXFactor factor, final IXFactorProperties parameters, final byte[] image) {
		boolean status = super.initialize(script, factor, parameters, image);
		if(!status) {
			return false;
		}
		state.faceAccepted();
		return true;
	}

	/**
	 * Returns false only when the factory gave no identifier. True means initialization was
	 * requested; its outcome arrives through onInitializeComplete or onInitializeFailed.
	 */
	public boolean startCapture() {
		if(identifier == null) {
			return false;
		}
		identifier.initialize();
		return true;
	}

	public void captureAtStartup(boolean value) {
		this.captureAtStartup = value;
	}

	@Override
	public void updateLayout(final IXFactorLayout layout) {
		if(!captureAtStartup) {
			return;
		}
		if (!startCapture()) {
			Dialog.show(activity, 
				null, 
				activity.getResources().getString(R.string.script_factor_not_supported), 
					cancelListener);
		}
	}

 	/**
 	 * Returns whatever submitScriptResult returns, and onIdentifyComplete treats false as a
 	 * failure. A negative response code only sends a script failure event, while other failures
 	 * and invalid processing results show the fingerprint-failed message.
 	 */
 	protected boolean submit() {
		showProgressMessage(R.string.please_wait, true);
 		Events.send(activity, Events.Action.FINGERPRINT, Events.State.START);
 		return submitScriptResult(new RequestAdapter() {
 			public void requestFailed(Response response) {
 				if(response.getCode() < 0)
 				{
 					Events.send(activity, Events.Action.SCRIPT, Events.State.FAIL);
 				}
 				else
 				{
					IXResponse ixResponse = new IXResponse(response);
					Events.send(activity, Events.Action.FINGERPRINT, Events.State.FAIL, ixResponse.getProcessingResult());
 					showErrorMessage(ixResponse.getProcessingResult(), R.string.fingerprint_failed, true);
 				}
 			}
 			public void requestSucceeded(Response response) {
				IXResponse ixResponse = new IXResponse(response);
 				// Success is judged here by isValidProcessingResult, not by isVerified.
 				if(ixResponse.isValidProcessingResult()) {
 					showProgressMessage(R.string.fingerprint_accepted, false);
 					Events.send(activity, Events.Action.FINGERPRINT, Events.State.OK);
 					factor.clearResult();
 					state.passwordAccepted();	
 			        if(state.isFaceAccepted()) {
 			        	script.next();
 			        }
 			        else {
 		   				maximize();
 		        	}
 				}
 				else {
 					int result = ixResponse.getProcessingResult();
 					showErrorMessage(result, R.string.fingerprint_failed, true);
 					Events.send(activity, Events.Action.FINGERPRINT, Events.State.FAIL, result);
 				}
 			}
 		});
 	}

	@Override
	public void silenceDetected() {
	}

	@Override
	public void speechDetected(int threshold, int rms) {
	}

	@Override
	public void speechResultAvailable() {
	}

	/**
	 * Shared by both not-supported dialogs: cancelling either one finishes the activity.
	 */
	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			activity.finish();
		}
	}; 

	/* FingerprintIdentifierListener */

	@Override	
	public void onInitializeComplete() {
		// Posted to the UI thread, where the identify dialog is shown. The null check covers a
		// factory that returned no identifier.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        if(identifier != null) {
		        	identifier.identifyWithDialog(false);
		        }
			}
		});
	}

	@Override
	public void onInitializeFailed(int status) {
		// 4: fingerprint not supported, 5: no fingerprints registered
		if(status == FingerprintIdentifier.STATUS_NOT_SUPPORTED) {
			Dialog.show(activity, 
			    null, 
			    activity.getResources().getString(R.string.script_factor_not_supported), 
			    cancelListener);
		}
		else
		if(status == FingerprintIdentifier.STATUS_NOT_REGISTERED) {
			showRegisterDialog();
		}
	}

	@Override
	public boolean hasRegisteredFinger() {
		return (identifier != null) ? identifier.hasRegisteredFinger() : false;
	}

	@Override
	public void registerFinger() {
		if(identifier != null) {
			identifier.registerFinger();
		}
	}

	@Override
	public void onFingerRegistered() {

	}

	/**
	 * Both answers finish the activity; Yes first asks the identifier to register a finger.
	 */
	protected void showRegisterDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(R.string.fingerprint_not_registered);
		builder.setPositiveButton(R.string.yes, 
		new DialogInterface.OnClickListener() {
		   public void onClick(DialogInterface dialog, int id) {
			   registerFinger();
			   activity.finish();
		   }
		});
		builder.setNegativeButton(R.string.no, 
		new DialogInterface.OnClickListener() {
		   public void onClick(DialogInterface dialog, int id) {
			   activity.finish();
		   }
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public void onIdentifyReady() {
	}

	public void onIdentifyStarted() {
	}

	/**
	 * Records NO_MATCH as both the result and the metadata, then submits with a plain
	 * RequestAdapter, so none of this class's response handling runs for it.
	 */
	private void submitNoMatch() {
		factor.setResult("fingerprint", "NO_MATCH");
		this.factor.addMetadata("MatchResults", "NO_MATCH");
		submitScriptResult(new RequestAdapter());
	}

	/**
	 * Submits the match result; 0 is a match, 3 a cancellation, anything else a no-match.
	 */
	public void onIdentifyComplete(int status) {
		if(status == FingerprintIdentifier.STATUS_SUCCESS) {
			factor.setResult("fingerprint", "MATCH");
			factor.addMetadata("MatchResults", "MATCH");
			if(!submit()) {
				Events.send(activity, Events.Action.FINGERPRINT, Events.State.FAIL);
				showProgressMessage(R.string.fingerprint_failed, true);
			}
		}
		else
		if(status == FingerprintIdentifier.STATUS_CANCELLED) {
			showProgressMessage(R.string.fingerprint_cancelled, true);
		}
		else {
			// A no-match completion finishes the activity right after submitting, without waiting
			// for the response.
			submitNoMatch();
			activity.finish();
		}
	}

	/**
	 * Submits a no-match result and displays the failure to the user.
	 */
	public void onIdentifyFailed(int status) {
		// Does not finish the activity, unlike a no-match completion, so the failure message stays
		// on screen.
		submitNoMatch();
		Events.send(activity, Events.Action.FINGERPRINT, Events.State.FAIL);
		showProgressMessage(R.string.fingerprint_failed, true);
	}
	

}
