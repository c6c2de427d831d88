/*
 * Plain string constants for attestation conveyance preference; the class holds no state.
 */
package com.qualevik.identityx.rest.model.pojo.webauthn.v1;

public class AttestationConveyancePreference {
    public final static String NONE = "none";
    public final static String INDIRECT = "indirect";
    public final static String DIRECT = "direct";
}
