/*
 * Passcode info that adds a public key and a verification data string for each of the client and
 * server sides to the fields inherited from PasscodeInfo. All four are plain strings with no
 * checks and stay null until set.
 */
package com.qualevik.identityx.rest.model.support;

public class VerificationPasscodeInfo extends PasscodeInfo {

    /**
     * The keys and data are kept as strings, so their encoding is left to whatever code fills and
     * reads them.
     */
    private String clientVerificationPublicKey;
    private String serverVerificationPublicKey;
    private String clientVerificationData;
    private String serverVerificationData;

    public String getClientVerificationPublicKey() {
        return this.clientVerificationPublicKey;
    }

    public void setClientVerificationPublicKey(String clientVerificationPublicKey) {
        this.clientVerificationPublicKey = clientVerificationPublicKey;
    }

    public String getServerVerificationPublicKey() {
        return this.serverVerificationPublicKey;
    }

    public void setServerVerificationPublicKey(String serverVerificationPublicKey) {
        this.serverVerificationPublicKey = serverVerificationPublicKey;
    }

    public String getClientVerificationData() {
        return this.clientVerificationData;
    }

    public void setClientVerificationData(String clientVerificationData) {
        this.clientVerificationData = clientVerificationData;
    }

    public String getServerVerificationData() {
        return this.serverVerificationData;
    }

    public void setServerVerificationData(String serverVerificationData) {
        this.serverVerificationData = serverVerificationData;
    }

}
