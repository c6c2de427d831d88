/*
 * Stand-in for SsdkUnsupportedException of the Samsung Pass SDK (fingerprint hardware that can't
 * be had here): Spass.initialize declares it, as the SDK does for a device without Samsung Pass;
 * the stand-in device has it, so it is never thrown.
 */
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {

    public SsdkUnsupportedException(String message) {
        super(message);
    }
}
