/*
 * A class that declares no members; only the implicit no-argument constructor exists.
 */
package com.qualevik.identityx.rest.model.pojo.webauthn.v1;

public class RegPolicyV1 {
}
