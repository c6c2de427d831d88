/*
 * Keeps two nested string arrays as plain mutable fields, exposed through a getter and a setter
 * that neither validate nor copy.
 */
package com.qualevik.identityx.rest.model.pojo;

/**
 * A wrapper around the accepted- and disallowed authenticator lists.
 */
public class U2FPolicy {

	/**
	 * Explicit null matches the default, so both getters return null until set, and callers must
	 * check the outer array and each inner one.
	 */
	private String[][] acceptedAuthenticatorTypes = null;
	private String[][] disallowedAuthenticatorTypes = null;

	public String[][] getAcceptedAuthenticatorTypes() {
		return acceptedAuthenticatorTypes;
	}

	public void setAcceptedAuthenticatorTypes(String[][] acceptedAuthenticatorTypes) {
		this.acceptedAuthenticatorTypes = acceptedAuthenticatorTypes;
	}

	public String[][] getDisallowedAuthenticatorTypes() {
		return disallowedAuthenticatorTypes;
	}

	public void setDisallowedAuthenticatorTypes(String[][] disallowedAuthenticatorTypes) {
		this.disallowedAuthenticatorTypes = disallowedAuthenticatorTypes;
	}
}
