/*
 * Collects a duress PIN twice, checks that it is non-empty and that both entries match, then
 * submits it to the current transaction under IX_DATA_DURESS_PIN. Releasing ENTER in the confirm
 * field triggers the submit. A failed check or a failed transaction shows a dialog whose cancel
 * listener clears both fields for a fresh entry. Success falls through to StandardCaptureActivity,
 * which clears the busy indicator and moves to the next capture step.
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

public class DuressPinCaptureActivity extends StandardCaptureActivity {

	private EditText pinField;
	private EditText confirmField;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentLayout(R.layout.capture_duress_pin);

		pinField = (EditText) findViewById(R.id.pin);
		pinField.requestFocus();

		confirmField = (EditText) findViewById(R.id.confirm);
		confirmField.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
	            // Only the key release counts, so one ENTER press submits once; returning false
	            // leaves the key to the field's normal handling.
	            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
	            	submitPin();
	            }
	            return false;
			}
		});
	}

	/**
	 * Shared by the validation dialogs and the server-failure dialog: both fields are emptied and
	 * focus returns to the first field, so the user retypes both entries.
	 */
	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			KeyPad.touch(confirmField != null ? confirmField : pinField);
			pinField.setText("");
			if (confirmField != null) {
				confirmField.setText("");
			}
			pinField.requestFocus();
		}
	};
		
	private void submitPin() {
		IXTransaction transaction = CaptureController.getInstance().getTransaction();
		// With no current transaction the entry is ignored and no dialog appears.
		if (transaction != null) {
			String pin = pinField.getText().toString();
			String confirm = confirmField.getText().toString();
			
			// Check the PIN has been entered.
			if (pin.length() == 0) {
				Dialog.show(this, 0, R.string.pin_empty, cancelListener);
			}
			
			// Check the PINs match.
			else if (!pin.equals(confirm)) {
				Dialog.show(this, 0, R.string.pin_mismatch, cancelListener);
			}
			
			// Checks passed - submit the PIN.
			else {
				BusyIndicator.setBusy(this, true, "Checking PIN...");
				IXDictionary dict = new IXDictionary();
				dict.put(IXTransaction.IX_DATA_DURESS_PIN, pin);
				transaction.submit(dict, this);
			}
		}
	}

	@Override
    public void transactionFailed(IXTransaction transaction, IXError error) {
		BusyIndicator.setBusy(this, false);
		Dialog.show(this, null, error.getFriendlyMessage(), cancelListener);
	}
}
