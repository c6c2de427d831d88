package com.qualevik.identityx.rest.model.support;

/**
 * FIDO Challenge Detail
 *
 */
public class FIDOChallengeDetail {

	/**
	  The challenge.
	 */
	private String challenge;

	/**
	  The transaction content.
	 */
	private String secureTransactionContent;
	/**
	  The text transaction content.
	 */
	private String secureTextTransactionContent;
	/**
	  The image transaction content.
	 */
	private String secureImageTransactionContent;

	/**
	  The authentication request.
	 */
	private String authReq;

	/**
	  The authentication response.
	 */
	private String authRes;

	/**
	  The FIDO server data.
	 */
	private String fidoServerData;

	/**
	  Empty default constructor.
	 */
	public FIDOChallengeDetail() {};

	/**
	  Convenience constructor used to set the properties of the class with values.

	  @param challenge The challenge.
	  @param secureTransactionContent The transaction content.
	  @param secureTextTransactionContent The text transaction content.
	  @param secureImageTransactionContent The image transaction content.
	  @param authReq The authentication request.
	  @param authRes The authentication response.
	  @param fidoServerData The FIDO server data.
	 */
	public FIDOChallengeDetail(String challenge, String secureTransactionContent, String secureTextTransactionContent, String secureImageTransactionContent, String authReq, String authRes, String fidoServerData) {
		// Seven String parameters in a fixed order, so swapping any two compiles silently. Match
		// challenge, the three content fields, authReq, authRes, fidoServerData exactly.
		this.challenge = challenge;
		this.secureTransactionContent = secureTransactionContent;
		this.secureTextTransactionContent = secureTextTransactionContent;
		this.secureImageTransactionContent = secureImageTransactionContent;
		this.authReq = authReq;
		this.authRes = authRes;
		this.fidoServerData = fidoServerData;
	};

	/**
	  Get the challenge.
	  
	  @return the challenge.
	 */
	public String getChallenge() {
		// All fields stay null until set; the no-argument constructor assigns nothing.
		return challenge;
	}

	/**
	  Set the challenge.
	  
	  @param challenge the challenge.
	 */
	public void setChallenge(String challenge) {
		this.challenge = challenge;
	}

	/**
	  Get the transaction content.
	  
	  @return the transaction content.
	 */
	public String getSecureTransactionContent() {
		// The plain, text and image content fields are independent; setting one leaves the others
		// as they were.
		return secureTransactionContent;
	}
	
	/**
	  Set the transaction content.
	  
	  @param secureTransactionContent the transaction content.
	 */
	public void setSecureTransactionContent(String secureTransactionContent) {
		this.secureTransactionContent = secureTransactionContent;
	}

	/**
	 Get the text transaction content.

	  @return the text transaction content.
	 */
	public String getTextSecureTransactionContent() {
		// The getter's name differs from the setter's. Bean introspection therefore sees a
		// read-only textSecureTransactionContent and a write-only secureTextTransactionContent,
		// and renaming either changes the property name mappers use.
		return secureTextTransactionContent;
	}
	/**
	  Set the text transaction content.

	  @param secureTextTransactionContent the text transaction content.
	 */
	public void setSecureTextTransactionContent(String secureTextTransactionContent) {
		this.secureTextTransactionContent = secureTextTransactionContent;
	}

	/**
	 Get the image transaction content.

	  @return the image transaction content.
	 */
	public String getSecureImageTransactionContent() {
		return secureImageTransactionContent;
	}
	/**
	  Set the image transaction content.

	  @param secureImageTransactionContent the image transaction content.
	 */
	public void setSecureImageTransactionContent(String secureImageTransactionContent) {
		this.secureImageTransactionContent = secureImageTransactionContent;
	}

	/**
	  Get the FIDO authentication request.
	  
	  @return the FIDO authentication request.
	 */
	public String getAuthReq() {
		return authReq;
	}

	/**
	  Set the FIDO authentication request.
	  
	  @param authReq the FIDO authentication request.
	 */
	public void setAuthReq(String authReq) {
		this.authReq = authReq;
	}

	/**
	  Get the FIDO authentication response.
	  
	  @return the FIDO authentication response.
	 */
	public String getAuthRes() {
		return authRes;
	}

	/**
	  Set the FIDO authentication response.
	  
	  @param authRes the FIDO authentication response.
	 */
	public void setAuthRes(String authRes) {
		this.authRes = authRes;
	}

	/**
	  Get the FIDO server data.
	  
	  @return the FIDO server data.
	 */
	public String getFidoServerData() {
		// Stored and returned as given; this class never inspects or parses the server data.
		return fidoServerData;
	}

	/**
	  Set the FIDO server data.
	  
	  @param fidoServerData the FIDO server data.
	 */
	public void setFidoServerData(String fidoServerData) {
		this.fidoServerData = fidoServerData;
	}
}
