/*
 * Collects a sponsor code, rejects an empty one with a dialog, and submits a non-empty code to the
 * current transaction under IX_DATA_SPONSOR_CODE. Releasing ENTER in the code field triggers the
 * submit. Success is left to StandardCaptureActivity, which moves to the next capture step, while
 * failures show the friendly error message.
 */
package com.qualevik.identityx.sdk.capture.standard;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.qualevik.identityx.api.IXDictionary;
import com.qualevik.identityx.api.IXError;
import com.qualevik.identityx.api.IXTransaction;
import com.qualevik.identityx.sdk.BusyIndicator;
import com.qualevik.identityx.sdk.Dialog;
import com.qualevik.identityx.sdk.R;
import com.qualevik.identityx.sdk.capture.CaptureController;
import com.qualevik.identityx.sdk.internal.common.KeyPad;

public class SponsorCaptureActivity extends StandardCaptureActivity {

	private EditText codeField;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentLayout(R.layout.capture_sponsor);
		setTitle(R.string.sponsor_title);

		codeField = (EditText) findViewById(R.id.code);
		if (codeField != null) {
			codeField.requestFocus();
			
			// Capture the done button event so that the sponsor code can be submitted
			// from the keypad.
			codeField.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Only the key release submits, and returning false lets the field handle
					// ENTER as usual.
					if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
						submitSponsorCode();
					}
					return false;
				}
			});
		}
	}
	
	/**
	 * Unlike the PIN screens, the field is not cleared on cancel, so the user can correct the code
	 * they typed.
	 */
	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			KeyPad.touch(codeField);
		}
	};

	private void submitSponsorCode() {
		String code = codeField.getText().toString();
		
		// Check that a sponsor code has been entered.
		if (code.length() == 0) {
			Dialog.show(this, 0, R.string.sponsor_empty, cancelListener);
		} 
		
		// Checks passed - submit the sponsor code.
		else {
			IXTransaction transaction = CaptureController.getInstance().getTransaction();
			// With no current transaction a non-empty code is silently dropped.
			if (transaction != null) {
				IXDictionary dictionary = new IXDictionary();
				dictionary.put(IXTransaction.IX_DATA_SPONSOR_CODE, code);
				transaction.submit(dictionary, this);
			}
		}
	}

	@Override
    public void transactionFailed(IXTransaction transaction, IXError error) {
		BusyIndicator.setBusy(this, false);
		// The same cancel listener serves server errors and the empty-code check.
		Dialog.show(this, null, error.getFriendlyMessage(), cancelListener);
	}
}
