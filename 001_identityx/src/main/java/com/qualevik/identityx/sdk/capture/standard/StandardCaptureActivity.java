package com.qualevik.identityx.sdk.capture.standard;

import android.os.Bundle;
import android.widget.EditText;

import com.qualevik.identityx.api.IXError;
import com.qualevik.identityx.api.IXResponse;
import com.qualevik.identityx.api.IXTransaction;
import com.qualevik.identityx.api.IXTransactionListener;
import com.qualevik.identityx.sdk.BusyIndicator;
import com.qualevik.identityx.sdk.Dialog;
import com.qualevik.identityx.sdk.capture.CaptureActivity;
import com.qualevik.identityx.sdk.capture.CaptureController;
import com.qualevik.identityx.sdk.internal.common.KeyPad;

/**
 * Base for capture screens. It acts as the transaction listener: it moves to the next capture step
 * on success and shows the friendly error on failure.
 */
public class StandardCaptureActivity extends CaptureActivity implements IXTransactionListener {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/*
	 * Set focus on the specified text input field and show the keypad.
	 * 
	 * This helper is used when returning to the calling activity if the transaction
	 * has failed and a message dialog was displayed.
	 */
	protected void resetTextInput(final int id) {
		// runOnUiThread lets transaction callbacks call this. It runs immediately when already on
		// the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				EditText text = (EditText) findViewById(id);
				if (text != null) {
					// A missing field is skipped silently.
					text.requestFocus();
					KeyPad.show(StandardCaptureActivity.this, text);
				}
			}
		});
	}
	
	/**
	 * Submission needs no action here.
	 */
	@Override
    public void transactionSubmitted(IXTransaction transaction) {
	}

	@Override
    public void transactionSucceeded(IXTransaction transaction, IXResponse response) {
		// Subclasses that override this must clear the busy indicator themselves.
		BusyIndicator.setBusy(this, false);
		
		// Transaction succeeded so move on to the next activity.
		CaptureController.getInstance().next(this);
	}

	@Override
    public void transactionFailed(IXTransaction transaction, IXError error) {
		BusyIndicator.setBusy(this, false);
		Dialog.show(this, error.getFriendlyMessage());
	}
}
