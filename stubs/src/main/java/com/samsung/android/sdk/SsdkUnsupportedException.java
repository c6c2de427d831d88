/*
 * Stand-in for SsdkUnsupportedException of the Samsung Pass SDK (fingerprint hardware that can't
 * be had here): Spass.initialize throws it, as the SDK does on a device without Samsung Pass.
 */
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {

    public SsdkUnsupportedException(String message) {
        super(message);
    }
}
