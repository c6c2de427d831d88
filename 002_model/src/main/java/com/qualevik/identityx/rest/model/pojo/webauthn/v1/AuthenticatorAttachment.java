/*
 * String constants for authenticator attachment; the cross-platform value keeps its hyphen.
 */
package com.qualevik.identityx.rest.model.pojo.webauthn.v1;

public class AuthenticatorAttachment {
    public final static String PLATFORM = "platform";
    public final static String CROSS_PLATFORM = "cross-platform";

}
