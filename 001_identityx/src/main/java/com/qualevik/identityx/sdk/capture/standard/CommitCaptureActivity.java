/*
 * Runs the final step of a capture flow: on first creation it shows a busy indicator and commits
 * the current transaction, with this activity as the result listener. An enrollment or add-device
 * success stores the enrolled state and server in Settings. Any other success passes an OTP or the
 * service provider transaction identifier back through Events. A failure shows the friendly error
 * and sends the FAIL event, with the error code, only once that dialog is cancelled; tracker
 * events are sent only when IXService.getTracker() is non-null.
 */
package com.qualevik.identityx.sdk.capture.standard;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import com.qualevik.identityx.api.IXError;
import com.qualevik.identityx.api.IXResponse;
import com.qualevik.identityx.api.IXService;
import com.qualevik.identityx.api.IXTransaction;
import com.qualevik.identityx.sdk.BusyIndicator;
import com.qualevik.identityx.sdk.Dialog;
import com.qualevik.identityx.sdk.R;
import com.qualevik.identityx.sdk.Settings;
import com.qualevik.identityx.sdk.capture.CaptureController;
import com.qualevik.identityx.sdk.internal.common.Events;

public class CommitCaptureActivity extends StandardCaptureActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentLayout(R.layout.capture_commit);

		final IXTransaction transaction = CaptureController.getInstance().getTransaction();

		// Committing only when savedInstanceState is null stops a recreated activity (for example
		// after rotation) from committing again; a recreated instance, or one with no transaction,
		// reports FAIL at once instead.
		if (transaction != null && savedInstanceState == null) {
			BusyIndicator.setBusy(this, true, 
					transaction.isEnrollment() ? 
					getResources().getString(R.string.transaction_enroll) : 
					getResources().getString(R.string.transaction_verify));	
			transaction.commit(this);
		} else {
			Events.send(this, Events.Action.TRANSACTION, Events.State.FAIL);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Report the transaction as failed when BACK is pressed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Events.send(this, Events.Action.TRANSACTION, Events.State.FAIL);
		}

		// The key still goes to the superclass, so BACK keeps its usual handling after the FAIL
		// event is sent.
		return super.onKeyDown(keyCode, event);
	}
	

	@Override
    public void transactionSucceeded(IXTransaction transaction, IXResponse response) {
		// Overrides the base success handler, which moves to the next capture step; here the
		// result is reported through Events instead of advancing.
		BusyIndicator.setBusy(this, false);
		
		if (transaction.isEnrollment() || transaction.isAddDevice()) {
			Settings settings = new Settings(this);
			settings.setBoolean("user.enrolled", true);
			// The stored user code is cleared, and user.id is written only for enrollment, so an
			// add-device success keeps whatever user ID is already stored.
			settings.setString("user.code", null);
			settings.setString("server", IXService.getInstance(this).getDeviceGateway());
			if (transaction.isEnrollment()) {
				settings.setString("user.id", transaction.getBiometrics().getUserID());
			}
			settings.saveServerConfiguration();
			
			if (IXService.getTracker() != null) {
				// Add-device successes are also tracked under the Enrollment label.
				IXService.getTracker().sendEvent("Transaction", "Enrollment", "Success", 0L);
			}
			Events.send(this, Events.Action.TRANSACTION, Events.State.OK, Events.RESULT_TRANSACTION_ENROLLMENT);
		} else {
			// If we are returning an OTP then send this to the caller.
			// This will allow the caller to use the OTP as they please.
			if (response.isOTP()) {
				if (IXService.getTracker() != null) {
					IXService.getTracker().sendEvent("Transaction", "OTP", "Success", 0L);
				}
				// The OTP goes as the event data and the identifier's bytes as the extra value.
				Events.send(this, Events.Action.TRANSACTION, Events.State.OK, response.getOTP(), transaction.getServiceProviderTransactionIdentifier().getBytes());
			} else {
				if (IXService.getTracker() != null) {
					IXService.getTracker().sendEvent("Transaction", "Verify", "Success", 0L);
				}
				// A profile update has no transaction identifier, so it sends no data.
				String id = transaction.getServiceProviderTransactionIdentifier();
				Events.send(this, Events.Action.TRANSACTION, Events.State.OK, null, id == null ? null : id.getBytes());
			}
		}
	}

	@Override
    public void transactionFailed(IXTransaction transaction, final IXError error) {
		BusyIndicator.setBusy(this, false);
		
		// The error is shown first; closing it sends the failure event, whether or not a tracker
		// exists. Tracker events use 0L for success and 1L for failure.
		Dialog.show(this, null, error.getFriendlyMessage(), new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				Events.send(CommitCaptureActivity.this, Events.Action.TRANSACTION, Events.State.FAIL, error.getCode());
			}
		});

		if (IXService.getTracker() != null) {
			// Only enrollment is checked, so add-device failures and all other failures are
			// tracked as Verify.
			if (transaction.isEnrollment()) {
				IXService.getTracker().sendEvent("Transaction", "Enrollment", error.getMessage(), 1L);
			} else {
				IXService.getTracker().sendEvent("Transaction", "Verify", error.getMessage(), 1L);
			}
		}
	}
}
