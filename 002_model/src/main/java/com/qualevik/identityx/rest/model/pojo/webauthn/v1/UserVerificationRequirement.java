/*
 * Three string constants for user verification requirement, equal in value to
 * ResidentKeyRequirement's.
 */
package com.qualevik.identityx.rest.model.pojo.webauthn.v1;

public class UserVerificationRequirement {
    public final static String REQUIRED = "required";
    public final static String PREFERRED = "preferred";
    public final static String DISCOURAGED = "discouraged";
}
