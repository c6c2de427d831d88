package com.qualevik.identityx.rest.model.support;

public class PasscodeInfo {

	/**
	 * The ID of multiplicative group to be used for passcode validation.
	 */
	private String multiplicateGroup;
	/**
	 * The ID which specifies the SRP hash algorithm to be used for KDF function.
	 */
	private String hashAlgorithmId;
	/**
	 * Safe prime value of multiplicative group for SRP protocol, if used group is non-standard.
	 */
	private String safePrime;
	/**
	 * Salt value calculated during passcode enrollment.
	 */
	private String salt;
	/**
	 * Verifier value calculated during user enrollment.
	 */
	private String verifier;
	/**
	 * Username to be used for SRP protocol (digest of user id).
	 */
	private String uniqueUserId;

	/**
	 * Every value is a String, and this class does no encoding, parsing or validation. Format
	 * agreement rests with whoever sets and reads them.
	 */
	public String getSafePrime() {
		return safePrime;
	}
	/**
	 * Null is accepted; nothing here checks it against whether multiplicateGroup is non-standard.
	 */
	public void setSafePrime(String safePrime) {
		this.safePrime = safePrime;
	}
	public String getSalt() {
		return salt;
	}
	public void setSalt(String salt) {
		this.salt = salt;
	}
	public String getVerifier() {
		return verifier;
	}
	public void setVerifier(String verifier) {
		this.verifier = verifier;
	}

	public String getMultiplicateGroup() {
		return multiplicateGroup;
	}
	public void setMultiplicateGroup(String multiplicateGroup) {
		this.multiplicateGroup = multiplicateGroup;
	}
	public String getHashAlgorithmId() {
		return hashAlgorithmId;
	}
	public void setHashAlgorithmId(String hashAlgorithmId) {
		this.hashAlgorithmId = hashAlgorithmId;
	}
	public String getUniqueUserId() {
		return uniqueUserId;
	}
	public void setUniqueUserId(String uniqueUserId) {
		this.uniqueUserId = uniqueUserId;
	}
	
}
