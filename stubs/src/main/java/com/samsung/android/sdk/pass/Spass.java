/*
 * Stand-in for Spass of the Samsung Pass SDK (fingerprint hardware that can't be had here). It
 * answers as a device with Samsung Pass: initialize succeeds and the fingerprint feature is
 * enabled. Only the members the app calls.
 */
package com.samsung.android.sdk.pass;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class Spass {

    public static final int DEVICE_FINGERPRINT = 0;

    public void initialize(Context context) throws SsdkUnsupportedException {
    }

    public boolean isFeatureEnabled(int type) {
        return type == DEVICE_FINGERPRINT;
    }
}
