/*
 * Shows a one-time password obtained from the service with the PIN in the "key.pin" extra,
 * refreshed once per second with its remaining lifetime. A Timer thread posts each tick to the UI
 * thread, where update reads the current code and TTL; onDestroy cancels the timer. If no TOTP can
 * be made, a dialog explains this and closes the screen when cancelled. A copy button puts the
 * shown text on the clipboard.
 */
package com.qualevik.identityx.sdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.qualevik.identityx.api.IXService;
import com.qualevik.identityx.api.IXTOTP;

import java.util.Timer;
import java.util.TimerTask;

public class OfflineActivity extends Activity {

    /**
     * Stays null when the service returns none; the timer is only scheduled when it is set, so
     * update never reads it as null.
     */
    private IXTOTP totp = null;
    private TextView otpView;
    private TextView expiresView;
    /**
     * A cancelled Timer cannot be rescheduled, so this one serves the activity's whole lifetime
     * and is cancelled once in onDestroy.
     */
    private Timer timer = new Timer();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline);
        setTitle(R.string.offline_title);

        otpView = (TextView)findViewById(R.id.otp);
        expiresView = (TextView)findViewById(R.id.expires);

        Button copyButton = (Button)findViewById(R.id.copyButton);
        // Copies whatever text is shown, including the "NA" placeholder.
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                copyToClipBoard(otpView.getText().toString());
            }
        });

        Bundle extras = getIntent().getExtras();
        String pin = extras.getString("key.pin");

        totp = IXService.getInstance(this).getTOTP(pin);
        if (totp != null) {
            // A delay of 0 fills the screen at once; after that it updates every 1000 ms.
            timer.schedule(new OtpUpdateTask(), 0L, 1000L);
        } else {
            Dialog.show(this, "Offline",
                    "Unable to create a One Time Password. Try to Refresh Offline Keys.",
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the timer thread so it no longer posts updates after the activity is gone.
        if(timer != null)
            timer.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    protected void copyToClipBoard(String value) {
        // android.text.ClipboardManager is the older text-only clipboard API.
        ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        clipboard.setText(value);
        Dialog.toast(this, "Copied to clipboard");
    }

    protected void update() {

        String otp = totp.getOTP();
        int ttl = totp.getTTL();

        // A null code or negative TTL shows "NA"; for example, a TTL of 12 shows "Expires in: 12
        // seconds" below the code.
        if (otp != null && ttl >= 0) {
            otpView.setText(otp);
            expiresView.setText("\n\nExpires in: " + ttl + " seconds");
        } else {
            otpView.setText("NA");
            expiresView.setText("");
        }
    }


    private class OtpUpdateTask extends TimerTask {

        public void run() {

            // TimerTask runs on the timer's own thread, and views may only change on the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    update();
                }
            });
        }
    }
}
