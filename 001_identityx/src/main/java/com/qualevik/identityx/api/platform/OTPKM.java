package com.qualevik.identityx.api.platform;

import android.content.Context;

import com.qualevik.identityx.sdk.Settings;

import java.io.IOException;

/**
 * Keeps the offline one-time-password key: the RefreshKeys SharedSecret, standard Base64 of the
 * raw key bytes. It is kept in the sdk's Settings, whose values are encrypted with a key derived
 * from the device (Device.getDLUID).
 */
public class OTPKM {

    private static final String KEY = "identityx.otpkey";

    private Context context;

    public OTPKM(Object context) {
        this.context = (Context) context;
    }

    /**
     * Decodes and stores the shared secret in place of any earlier one. False when there is no
     * secret; text that is not Base64 throws IOException.
     */
    public boolean install(String sharedSecret) throws IOException {
        byte[] key = B64.decode(sharedSecret);
        if (key == null || key.length == 0) {
            return false;
        }
        new Settings(context).setString(KEY, B64.encodeBytes(key));
        return true;
    }

    /**
     * The installed key, or null when none is installed.
     */
    public byte[] getKey() {
        String value = new Settings(context).getString(KEY);
        if (value.length() == 0) {
            return null;
        }
        try {
            return B64.decode(value);
        } catch (IOException e) {
            return null;
        }
    }
}
