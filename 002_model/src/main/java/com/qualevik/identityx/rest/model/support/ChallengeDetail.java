package com.qualevik.identityx.rest.model.support;

/**
 * Challenge Detail
 *
 */
public class ChallengeDetail {

	/**
	  The key Id.
	 */
	private String keyId;

	/**
	  The device Id.
	 */
	private String deviceId;

	/**
	  The client response.
	 */
	private String clientResponse;

	/**
	  The signature algorithm.
	 */
	private String signatureAlgorithm;

	/**
	  The status of the verification operation. If successful, the value will be <code>true</code> otherwise <code>false</code>.
	 */
	private boolean verified;
	
	/**
	  Empty default constructor.
	 */
	public ChallengeDetail() {};

	/**
	  Convenience constructor used to set the properties of the class with values.
	  
	  @param keyId the key Id.
	  @param deviceId the device Id.
	  @param clientResponse the client response.
	  @param signatureAlgorithm the signature algorithm.
	  @param verified the status of the verification operation. If successful, the value should be <code>true</code> otherwise <code>false</code>.
	 */
	public ChallengeDetail(String keyId, String deviceId, String clientResponse, String signatureAlgorithm, boolean verified) {
		// The four leading parameters are all Strings, so swapping two compiles silently. Keep the
		// order keyId, deviceId, clientResponse, signatureAlgorithm.
		this.keyId = keyId;
		this.deviceId = deviceId;
		this.clientResponse = clientResponse;
		this.signatureAlgorithm = signatureAlgorithm;
		this.verified = verified;
	};

	/**
	  Get the key Id.
	  
	  @return the key Id.
	 */
	public String getKeyId() {
		// Every String field stays null until set; the no-argument constructor assigns nothing.
		return keyId;
	}

	/**
	  Set the key Id.
	  
	  @param keyId the key Id.
	 */
	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	/**
	  Get the device Id.
	  
	  @return the device Id.
	 */
	public String getDeviceId() {
		return deviceId;
	}

	/**
	  Set the device Id.
	  
	  @param deviceId the device Id.
	 */
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	/**
	  Get the client response.
	  
	  @return the client response.
	 */
	public String getClientResponse() {
		return clientResponse;
	}
	
	/**
	  Set the client response.
	  
	  @param clientResponse the client response.
	 */
	public void setClientResponse(String clientResponse) {
		this.clientResponse = clientResponse;
	}

	/**
	  Get the signature algorithm.
	  
	  @return the signature algorithm.
	 */
	public String getSignatureAlgorithm() {
		return signatureAlgorithm;
	}
	
	/**
	  Set the signature algorithm.
	  
	  @param signatureAlgorithm the signature algorithm.
	 */
	public void setSignatureAlgorithm(String signatureAlgorithm) {
		// Free text; nothing here checks it against a known set of algorithm names.
		this.signatureAlgorithm = signatureAlgorithm;
	}

	/**
	  Get whether the verification operation was successful.
	  
	  @return The status of the verification operation. If successful, the value will be <code>true</code> otherwise <code>false</code>.
	 */
	public boolean isVerified() {
		// Primitive boolean: an instance built with the no-argument constructor reports false,
		// indistinguishable from a failed verification.
		return verified;
	}

	/**
	  Set the status of the verification operation.
	  
	  @param verified The status of the verification operation. If successful, the value should be <code>true</code> otherwise <code>false</code>.
	 */
	public void setVerified(boolean verified) {
		this.verified = verified;
	}
}
