/*
 * Three string constants for resident key requirement, equal in value to
 * UserVerificationRequirement's.
 */
package com.qualevik.identityx.rest.model.pojo.webauthn.v1;

public class ResidentKeyRequirement {
    public final static String REQUIRED = "required";
    public final static String PREFERRED = "preferred";
    public final static String DISCOURAGED = "discouraged";
}
