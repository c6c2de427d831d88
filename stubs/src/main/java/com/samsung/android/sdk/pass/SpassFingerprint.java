/*
 * Stand-in for SpassFingerprint of the Samsung Pass SDK (fingerprint hardware that can't be had
 * here). There is no sensor: no finger is ever registered, registering ends at once with none,
 * and identifying can't start. Only the members the app calls.
 */
package com.samsung.android.sdk.pass;

import android.content.Context;

public class SpassFingerprint {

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
        return false;
    }

    public void registerFinger(Context context, RegisterListener listener) {
        listener.onFinished();
    }

    public void startIdentifyWithDialog(Context context, IdentifyListener listener, boolean showPassword) {
        throw new IllegalStateException("No fingerprint is registered");
    }

    public void startIdentify(IdentifyListener listener) {
        throw new IllegalStateException("No fingerprint is registered");
    }

    public void cancelIdentify() {
    }
}
