/*
 * Mutable holder that pairs a user verification setting with extensions and a U2F policy; every
 * field starts null and is filled through setters.
 */
package com.qualevik.identityx.rest.model.pojo.webauthn.v1;

import com.qualevik.identityx.rest.model.pojo.U2FPolicy;
import com.qualevik.identityx.rest.model.support.Extension;

public class AuthPolicyV1 {
    /**
     * Any string is accepted here; nothing in this class limits it to the
     * UserVerificationRequirement constants.
     */
    private String userVerification;
    private Extension[] extensions;
    private U2FPolicy u2fPolicy;

    public String getUserVerification() {
        return userVerification;
    }

    public void setUserVerification(String userVerification) {
        this.userVerification = userVerification;
    }

    public Extension[] getExtensions() {
        return extensions;
    }

    /**
     * Stores the caller's array reference, so later changes to that array show through
     * getExtensions.
     */
    public void setExtensions(Extension[] extensions) {
        this.extensions = extensions;
    }

    public U2FPolicy getU2fPolicy() {
        return u2fPolicy;
    }

    public void setU2fPolicy(U2FPolicy u2fPolicy) {
        this.u2fPolicy = u2fPolicy;
    }
}
