/*
 * Integer constants naming COSE algorithm identifiers; every value here is negative.
 */
package com.qualevik.identityx.rest.model.pojo.webauthn.v1;

/**
 * COSE Algorithm Identifiers
 */
public class COSEAlgorithmIdentifier {

    /**
     * ES256 and ECDSA256 both hold -7, so a switch over these constants cannot use both as case
     * labels.
     */
    public final static int ES256 = -7;

    /**
     * RS256 and RSA_PKCS1_SHA256 likewise share -257.
     */
    public final static int RS256 = -257;

    public final static int RSA_PKCS1_SHA512 = -259;

    public final static int RSA_PKCS1_SHA384 = -258;

    public final static int RSA_PKCS1_SHA256 = -257;

    public final static int RSA_PKCS1_SHA1 = -65535;

    public final static int ECDSA256K = -43;

    public final static int RSAES_OAEP_SHA512 = -42;

    public final static int RSAES_OAEP_SHA256 = -41;

    public final static int RSAES_OAEP_SHA1 = -40;

    public final static int RSA_PSS512 = -39;

    public final static int RSA_PSS384 = -38;

    public final static int RSA_PSS256 = -37;

    public final static int ECDSA512 = -36;

    public final static int ECDSA384 = -35;

    public final static int ECDSA256 = -7;
}
