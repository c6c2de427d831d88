/*
 * Runs one fingerprint check and finishes with the result. onCreate gets an identifier from the
 * factory with this activity as its listener; onResume initializes it and onPause cancels it, so a
 * check restarts each time the screen comes back. Listener callbacks drive the rest: a completed
 * initialization starts identification, and success or failure sets RESULT_OK or RESULT_CANCELED
 * and finishes. An unregistered finger leads to an offer to register one. setInformation updates
 * the status text on the UI thread, so it can be called from any thread.
 */
package com.qualevik.identityx.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.qualevik.identityx.sdk.fingerprint.FingerprintIdentifier;
import com.qualevik.identityx.sdk.fingerprint.FingerprintIdentifierFactory;
import com.qualevik.identityx.sdk.fingerprint.FingerprintIdentifierListener;

public class FingerprintActivity extends Activity implements FingerprintIdentifierListener {

    protected FingerprintIdentifier identifier = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null identifier means no fingerprint support; every later use checks for null.
        identifier = FingerprintIdentifierFactory.getInstance(this, this);
        if (identifier == null) {
            // Cancelling the dialog finishes the activity.
            showNotSupported();
        }
    }

    public FingerprintIdentifier getIdentifier() {
        return(identifier);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (identifier != null) {
            // Initializes on every resume; the outcome arrives through onInitializeComplete or
            // onInitializeFailed.
            identifier.initialize();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (identifier != null) {
            // Cancelling on pause stops any running identification, so onResume starts over.
            identifier.cancel();
        }
    }

    private void showNotSupported() {
        Dialog.show(this, 0, R.string.fingerprint_not_supported,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
    }

    /**
     * Posted to the UI thread because the text view may only change there; a layout without an
     * info view is ignored.
     */
    protected void setInformation(final int resid) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView info = (TextView) findViewById(R.id.info);
                if (info != null) {
                    info.setText(resid);
                }
            }
        });
    }

    @Override
    public void onInitializeComplete() {
        setInformation(R.string.fingerprint_info);
        if (identifier != null) {
            // Identification starts only after initialization has completed.
            identifier.identifyWithDialog(false);
        }
    }

    @Override
    public void onInitializeFailed(int status) {
        if (status == FingerprintIdentifier.STATUS_NOT_SUPPORTED) {
            String message = getResources().getString(R.string.fingerprint_not_supported);
            Dialog.show(this, message);
        } else if (status == FingerprintIdentifier.STATUS_NOT_REGISTERED) {
            showRegisterDialog();
        }
        // The status goes back in the "status" extra. This does not finish the activity; for
        // STATUS_NOT_SUPPORTED and STATUS_NOT_REGISTERED the dialogs take over.
        Intent intent = new Intent();
        intent.putExtra("status", status);
        setResult(RESULT_CANCELED, intent);
    }

    /**
     * Yes asks the identifier to start finger registration and then finishes; No only finishes.
     * Both leave the result set in onInitializeFailed.
     */
    protected void showRegisterDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.fingerprint_not_registered);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (identifier != null) {
                    identifier.registerFinger();
                }
                finish();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onFingerRegistered() {
    }

    @Override
    public void onIdentifyReady() {
    }

    @Override
    public void onIdentifyStarted() {
        // Status text only; the result is set when identification completes or fails.
        setInformation(R.string.fingerprint_identifying);
    }

    @Override
    public void onIdentifyComplete(int status) {
        if (status == FingerprintIdentifier.STATUS_SUCCESS) {
            // Statuses other than STATUS_SUCCESS and STATUS_FAILED set no result here, so any
            // earlier result, canceled by default, stays in place.
            setInformation(R.string.fingerprint_recognized);
            setResult(RESULT_OK);
        } else if (status == FingerprintIdentifier.STATUS_FAILED) {
            setInformation(R.string.fingerprint_failed);
            setResult(RESULT_CANCELED);
        }
        // Finishes for every status, including those that set no result.
        finish();
    }

    @Override
    public void onIdentifyFailed(int status) {
        // Only changes the text; unlike onIdentifyComplete, this leaves the activity open and its
        // result unchanged.
        setInformation(R.string.fingerprint_failed);
    }
}
