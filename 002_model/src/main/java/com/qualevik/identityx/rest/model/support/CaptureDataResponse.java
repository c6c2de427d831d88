/*
 * Mutable holder for a FIDO response string, its sequence number and an attestation ID, filled
 * through setters.
 */
package com.qualevik.identityx.rest.model.support;

public class CaptureDataResponse {

	private String fidoResponse;

	/**
	 * A primitive int, so an unset sequence reads as 0 rather than null, unlike the two String
	 * fields.
	 */
	private int sequence;

	private String authenticatorAttestationId;

	public String getFidoResponse() {
		return fidoResponse;
	}

	public void setFidoResponse(String fidoResponse) {
		this.fidoResponse = fidoResponse;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public String getAuthenticatorAttestationId() {
		return authenticatorAttestationId;
	}

	public void setAuthenticatorAttestationId(String authenticatorAttestationId) {
		this.authenticatorAttestationId = authenticatorAttestationId;
	}
}
