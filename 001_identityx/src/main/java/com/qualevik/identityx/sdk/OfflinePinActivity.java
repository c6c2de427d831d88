/*
 * Reads a PIN and checks it when Enter is released. A valid PIN is passed to OfflineActivity as
 * the "key.pin" extra and this screen closes; an invalid one shows a message, and cancelling that
 * message clears the field for another try.
 */
package com.qualevik.identityx.sdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.qualevik.identityx.api.util.Validation;
import com.qualevik.identityx.sdk.internal.common.KeyPad;

public class OfflinePinActivity extends Activity {

    private EditText pinInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture_offline_pin);
        setTitle(R.string.offline_title);

        pinInput = (EditText)findViewById(R.id.pin);
        if (pinInput != null) {
            // Focus is requested so typing can start at once.
            pinInput.requestFocus();
            pinInput.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View view, int keyCode, KeyEvent event) {
                    // Only ACTION_UP counts, so one press submits once; returning false keeps the
                    // field's default key handling.
                    if ((keyCode == KeyEvent.KEYCODE_ENTER) &&
                            (event.getAction() ==  KeyEvent.ACTION_UP)) {
                        submitPin();
                    }
                    return(false);
                }
            });
        }
    }

    private void submitPin() {
        String pin = pinInput.getText().toString();
        if (Validation.isValidPIN(pin)) {
            Intent i = new Intent(getApplicationContext(), OfflineActivity.class);
            i.putExtra("key.pin", pin);
            startActivity(i);
            // Finishing here means going back from the password screen skips the PIN entry.
            finish();
        } else {
            // Empty input gets the pin_empty message; any other input that fails validation gets
            // pin_invalid.
            Dialog.show(this, 0, pin.length() == 0 ? R.string.pin_empty : R.string.pin_invalid, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Clears the rejected PIN so the next attempt starts from an empty field.
                    pinInput.setText("");
                    KeyPad.touch(pinInput);
                }
            });
        }
    }
}
