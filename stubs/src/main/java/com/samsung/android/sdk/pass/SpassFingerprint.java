/*
 * Stand-in for SpassFingerprint of the Samsung Pass SDK (fingerprint hardware that can't be had
 * here). The sensor starts with no registered finger; registering adds one, kept for the process.
 * Identifying then finds the registered finger: after the call has returned, as the device does,
 * the listener hears onReady, onStarted and onFinished with the identified status. Only the
 * members the app calls.
 */
package com.samsung.android.sdk.pass;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SpassFingerprint {

    /** The event status of an identified finger. */
    private static final int IDENTIFIED = 0;

    private static boolean registered = false;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface IdentifyListener {
        void onFinished(int eventStatus);

        void onReady();

        void onStarted();
    }

    public interface RegisterListener {
        void onFinished();
    }

    public SpassFingerprint(Context context) {
    }

    public boolean hasRegisteredFinger() {
        return registered;
    }

    public void registerFinger(Context context, RegisterListener listener) {
        registered = true;
        listener.onFinished();
    }

    public void startIdentifyWithDialog(Context context, IdentifyListener listener, boolean showPassword) {
        startIdentify(listener);
    }

    public void startIdentify(final IdentifyListener listener) {
        if (!registered) {
            throw new IllegalStateException("No fingerprint is registered");
        }
        handler.post(new Runnable() {
            public void run() {
                listener.onReady();
                listener.onStarted();
                listener.onFinished(IDENTIFIED);
            }
        });
    }

    /** A cancelled identification reports nothing. */
    public void cancelIdentify() {
        handler.removeCallbacksAndMessages(null);
    }
}
