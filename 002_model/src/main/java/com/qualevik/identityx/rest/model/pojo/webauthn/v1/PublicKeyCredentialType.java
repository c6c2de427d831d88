/*
 * Holds the single credential type string used for public-key credentials.
 */
package com.qualevik.identityx.rest.model.pojo.webauthn.v1;

public class PublicKeyCredentialType {
    public final static String PUBLIC_KEY = "public-key";
}
