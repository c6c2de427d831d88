package com.qualevik.identityx.api.platform;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Time-based one-time password after RFC 6238: HMAC-SHA1 over the number of 30-second steps since
 * 1970 followed by the id's UTF-8 bytes, truncated to 6 digits.
 */
public class TOTP {

    private static final int STEP = 30;
    private static final int DIGITS = 6;

    private String otp;
    private int ttl = -1;

    /**
     * Makes the password for the current step from the secret, the time and id (the PIN that the
     * user entered), so another id gives another code. If the secret can't be used, getOTP gives
     * null and getTTL -1.
     */
    public void generate(String id, byte[] secret) {
        long seconds = System.currentTimeMillis() / 1000;
        long counter = seconds / STEP;

        try {
            byte[] user = id == null ? new byte[0] : id.getBytes("UTF-8");
            byte[] message = new byte[8 + user.length];
            System.arraycopy(user, 0, message, 8, user.length);
            for (int i = 7; i >= 0; i--) {
                message[i] = (byte) counter;
                counter >>>= 8;
            }

            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret, "HmacSHA1"));
            byte[] hash = mac.doFinal(message);

            int offset = hash[hash.length - 1] & 0xf;
            int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                    | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);

            String code = Integer.toString(binary % 1000000);
            while (code.length() < DIGITS) {
                code = "0" + code;
            }
            otp = code;
            ttl = (int) (STEP - seconds % STEP);
        } catch (Exception e) {
            otp = null;
            ttl = -1;
        }
    }

    public String getOTP() {
        return otp;
    }

    /**
     * Seconds left in the step that generate last ran in (1 to 30).
     */
    public int getTTL() {
        return ttl;
    }
}
