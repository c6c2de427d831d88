/*
 * Collects a PIN and submits it to the current transaction under IX_DATA_PIN. Enrollment uses a
 * layout with a confirm field, so the PIN must be typed twice; other transactions use a single
 * field. The transaction is read once in onCreate and reused on submit. Failed checks and failed
 * transactions show a dialog whose cancel listener clears the fields and refocuses the PIN field.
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

public class PinCaptureActivity extends StandardCaptureActivity {

	private EditText pinField;
	private EditText confirmField;

	private IXTransaction transaction;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Get a reference to the current transaction.
		transaction = CaptureController.getInstance().getTransaction();

		if (transaction != null) {
			setContentLayout(transaction.isEnrollment() ? R.layout.capture_confirm_pin : R.layout.capture_pin);
		}
				
		setTitle(R.string.pin_title);

		pinField = (EditText) findViewById(R.id.pin);
		if (pinField != null) {
			confirmField = (EditText) findViewById(R.id.confirm);

			pinField.requestFocus();
			
			// Capture the done button event so that the PIN can be submitted from the
			// keypad.
			(confirmField != null ? confirmField : pinField).setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
						submitPin();
					}
					return false;
				}
			});
		}
	}
	
	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			// The keypad call targets the confirm field when it is present; both fields are then
			// cleared so the two entries are retyped together.
			KeyPad.touch(confirmField != null ? confirmField : pinField);
			pinField.setText("");
			if (confirmField != null) {
				confirmField.setText("");
			}
			pinField.requestFocus();
		}
	};
	
	private void submitPin() {
		String pin = pinField.getText().toString();
		// Without a confirm field, confirm is set to the PIN itself, so the match check always
		// passes; for example "1234" is compared with "1234".
		String confirm = confirmField != null ? confirmField.getText().toString() : pin;
		
		// Check that the PIN has been entered.
		if (pin.length() == 0) {
			Dialog.show(this, 0, R.string.pin_empty, cancelListener);
		}
		
		// Check that the PIN and optional confirm PIN match.
		else if (!pin.equals(confirm)) {
			Dialog.show(this, 0, R.string.pin_mismatch, cancelListener);
		}
		
		// Checks passed - submit the PIN.
		else {
			IXDictionary dict = new IXDictionary();
			dict.put(IXTransaction.IX_DATA_PIN, pin);
			// Success is handled by StandardCaptureActivity, which clears the busy indicator and
			// moves to the next capture step.
			transaction.submit(dict, this);
				}
			}

	@Override
    public void transactionFailed(IXTransaction transaction, IXError error) {
		BusyIndicator.setBusy(this, false);
		Dialog.show(this, null, error.getFriendlyMessage(), cancelListener);
	}
}
