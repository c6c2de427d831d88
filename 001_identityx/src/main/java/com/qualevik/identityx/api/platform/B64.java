package com.qualevik.identityx.api.platform;

import java.io.IOException;

/**
 * Standard Base64 without line breaks, handed on to android.util.Base64 (NO_WRAP).
 */
public class B64 {

    public static byte[] encodeBytesToBytes(byte[] data) {
        return android.util.Base64.encode(data, android.util.Base64.NO_WRAP);
    }

    public static String encodeBytes(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    /**
     * Returns null for null. Text that is not Base64 throws IOException.
     */
    public static byte[] decode(String data) throws IOException {
        if (data == null) {
            return null;
        }
        try {
            return android.util.Base64.decode(data, android.util.Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage());
        }
    }
}
