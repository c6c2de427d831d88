/*
 * Reads the user ID when ENTER is released in the field, checks it with Validation.isValidUserID,
 * and submits a valid ID to the current transaction under IX_DATA_USERID behind a busy indicator.
 * Focus and the keypad are restored on resume and after a server-failure dialog is cancelled.
 * Success is left to StandardCaptureActivity, which moves to the next capture step.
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
import com.qualevik.identityx.api.util.Validation;
import com.qualevik.identityx.sdk.BusyIndicator;
import com.qualevik.identityx.sdk.Dialog;
import com.qualevik.identityx.sdk.R;
import com.qualevik.identityx.sdk.capture.CaptureController;

/*
 * Captures a user ID, validates it and submits it to the current transaction.
 */
public class UserIdCaptureActivity extends StandardCaptureActivity {

	/**
	 * Holds the last text read from the field, kept even when that text fails validation.
	 */
	private String userId = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentLayout(R.layout.capture_user_id);
		setTitle(R.string.userid_title);
		
		EditText text = (EditText) findViewById(R.id.userid);
		text.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
					submitUserId();
				}
				return false;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		// Restore focus and the keypad on the user ID field.
		resetTextInput(R.id.userid);
	}

	private void submitUserId() {
		IXTransaction transaction = CaptureController.getInstance().getTransaction();
		// With no current transaction the keypress is ignored.
		if (transaction != null) {
			EditText text = (EditText) findViewById(R.id.userid);
			if (text != null) {
				userId = text.getText().toString();

				// Check if the user id entered is valid (using the helper class).
				if (!Validation.isValidUserID(userId)) {
					// No cancel listener is passed here, so closing this dialog does not restore
					// focus or the keypad as the failure path does.
					Dialog.show(this, R.string.error, R.string.userid_error, null);
				} else {
					BusyIndicator.setBusy(this, true, "Checking User Id...");
					IXDictionary dict = new IXDictionary();
					dict.put(IXTransaction.IX_DATA_USERID, userId);
					transaction.submit(dict, this);
					}
				}
			}
		}

	@Override
    public void transactionFailed(IXTransaction transaction, IXError error) {
		BusyIndicator.setBusy(this, false);
		Dialog.show(this, null, error.getFriendlyMessage(), new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// resetTextInput posts its work with runOnUiThread, so the field is refocused and
				// the keypad shown after the dialog closes.
				resetTextInput(R.id.userid);
			}
		});
	}
}
