package com.qualevik.identityx.api;

import com.qualevik.identityx.api.platform.Base64;
import com.qualevik.identityx.api.platform.Device;

import java.util.Date;

/**
 * 
 *<p>
 *This class describes a policy, specifying information about the type of biometrics and actions that need to be captured from the user.
 *</p>
 */
public class IXPolicy {
	
	/**
	 * All policy state lives here under String keys. Flags are stored as the text "true" because
	 * getBoolean reads them through getString.
	 */
	protected IXDictionary dictionary;
	
	/**
	 * The given dictionary is wrapped without copying, so later changes to it show through this
	 * policy.
	 */
	IXPolicy( IXDictionary dictionary ) {
		this.dictionary = dictionary;
	}
	
	public IXPolicy() {
		dictionary = new IXDictionary();
	}
	
	/**
	 *<p>
	 *This method returns the language code associated with the language used by the policy
	 *</p>
	 *
	 *@return	a String language code
	 */
	public String getLanguage() {
		return dictionary.getString( "Language" );
	}
	
	public boolean hasScript() {
		return dictionary.hasKey( "CaptureScript" );
	}
	
	/**
	 * These two flags default to true when the key is absent, while the other flags default to
	 * false.
	 */
	public boolean isStandard() {
		return dictionary.getBoolean( "isIdentityXStandard", true );
	}
	
	public boolean isCompatible() {
		return dictionary.getBoolean( "DeviceCompatible", true );
	}
	
	/**
	 *<p>
	 *This method returns whether a video should be recorded.
	 *</p>
	 *
	 *@return	a boolean indicating whether video is required
	 */
	public boolean isVideoRequired() {
		// The key is spelled "isVideo" with a lower-case i. Keys are case-sensitive, so this
		// getter and requireVideo must keep the same spelling.
		return dictionary.getBoolean( "isVideo" );
	}
	
	/**
	 *<p>
	 *This method returns whether the user's face should be captured during authentication.
	 *</p>
	 *
	 *@return	a boolean indicating whether the user's face is required
	 */
	public boolean isFaceRequired() {
		return dictionary.getBoolean( "IsFaceRequired" );
	}
	
	/**
	 *<p>
	 *This method returns whether the user's face liveness is required.
	 *Face liveness ensures that the face used in authentication belongs to a live person as opposed to a photograph or other such means of spoofing.
	 *</p>
	 *
	 *@return	a boolean indicating whether face liveness is required
	 */
	public boolean isFaceLivenessRequired() {
		return dictionary.getBoolean( "IsFaceLivenessRequired" );
	}
	
	/**
	 *<p>
	 *This method returns whether the user's palm should be captured during authentication.
	 *</p>
	 *
	 *@return	a boolean indicating whether the user's palm is required
	 */
	public boolean isPalmRequired() {
		return dictionary.getBoolean( "IsPalmRequired" );
	}
	
	/**
	 *<p>
	 *This method returns whether the user's voice should be captured during authentication.
	 *</p>
	 *
	 *@return	a boolean indicating whether the user's voice is required
	 */
	public boolean isVoiceRequired() {
		return dictionary.getBoolean( "IsVoiceRequired" );
	}
	
	/**
	 *<p>
	 *This method returns whether the user's voice liveness is required.
	 *Voice liveness helps ensure that the voice used in authentication belongs to a live person as opposed to recording or other means of spoofing.
	 *</p>
	 *
	 *@return	a boolean indicating whether voice liveness is required
	 */
	public boolean isVoiceLivenessRequired() {
		return dictionary.getBoolean( "IsVoiceLivenessRequired" );
	}
	
	/**
	 *<p>
	 *This method returns whether the user should set up a PIN during enrollment and then use that PIN during authentication.
	 *</p>
	 *
	 *@return	a boolean indicating whether the user is prompted for PIN
	 */
	public boolean isPINRequired() {
		return dictionary.getBoolean( "IsPINRequired" );
	}
	
	/**
	 *<p>
	 *This method returns whether the user should set up a duress PIN during enrollment and then use that duress PIN during authentication.
	 *</p>
	 *
	 *@return	a boolean indicating whether the user is prompted for duress PIN
	 */
	public boolean isDuressPINRequired() {
		return dictionary.getBoolean( "IsDuressPINRequired" );
	}
	
	/**
	 *<p>
	 *This method returns whether the user can set up a duress PIN during enrollment and then use that duress PIN during authentication.
	 *</p>
	 *
	 *@return	a boolean indicating whether the user can provide a duress PIN
	 */
	public boolean isDuressPINAllowed() {
		return dictionary.getBoolean( "IsDuressPINAllowed" );
	}
	
	/**
	 *<p>
	 *This method returns whether the user's location should be captured by the device.
	 *</p>
	 *
	 *@return	a boolean indicating whether location is required
	 */
	public boolean isGPSCoordinatesRequired() {
		return dictionary.getBoolean( "IsGPSCoordinatesRequired" );
	}
	
	/**
	 *<p>
	 *This method returns whether the user should be verified.
	 *</p>
	 *
	 *@return	a boolean indicating whether the user should be verified
	 */
	public boolean isVerifyIdentity() {
		return dictionary.getBoolean( "IsVerifyIdentity" );
	}
	
	/**
	 *<p>
	 *This method returns whether the user profile should be updated.
	 *</p>
	 *
	 *@return	a boolean indicating whether the user's profile should be updated
	 */
	public boolean isUpdateProfile() {
		return dictionary.getBoolean( "IsUpdateProfile" );
	}
	
	/**
	 *<p>
	 *This method returns whether the user can add another device when using this policy.
	 *</p>
	 *
	 *@return	a boolean indicating whether the user can add another device
	 */
	public boolean isAddDevice() {
		return dictionary.getBoolean( "IsAddDevice" );
	}
	
	/**
	 *<p>
	 *This method returns whether adding a provider is supported.
	 *</p>
	 *
	 *@return	a boolean indicating whether adding a provider is supported
	 */
	public boolean isAddProvider() {
		return dictionary.getBoolean( "IsAddProvider" );
	}
	
	/**
	 *<p>
	 *This method returns whether enrollment sponsorship is supported.
	 *</p>
	 *
	 *@return	a boolean indicating whether enrollment sponsorship is supported
	 */
	public boolean isSponsoredEnrollment() {
		return dictionary.getBoolean( "IsSponsoredEnrollment" );
	}
	
	public boolean isSponsorshipRequest() {
		// Presence alone counts: any stored value, even "", makes this true.
		if( dictionary.getString( "SponsorshipTransactionID" ) != null ) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public boolean isLocal() {
		return dictionary.getBoolean( "IsLocal" );
	}
	
	/**
	 *<p>
	 *This method returns the capture script of this policy.
	 *</p>
	 *
	 *@return	a String with the capture instructions
	 */
	public String getScript() {
		return dictionary.getString( "CaptureScript" );
	}
	
	/**
	 *<p>
	 *This method returns the identifier of the policy.
	 *</p>
	 *
	 *@return	a String indicating the policy identifier
	 */
	public String getPolicyIdentifier() {
		return dictionary.getString( "PolicyIdentifier" );
	}
	
	/**
	 *<p>
	 *This method returns the description of the policy.
	 *</p>
	 *
	 *@return	a String indicating the policy description
	 */
	public String getPolicyDescription() {
		return dictionary.getString( "PolicyDescription" );
	}
	
	/**
	 *<p>
	 *This method returns the phrase that the user needs to say during the capture of voice.
	 *</p>
	 *
	 *@return	a String indicating the phrase to be uttered
	 */
	final String getUtterance() {
		return dictionary.getString( "Utterance" );
	}
	
	/**
	 *<p>
	 *This method returns the phrase that the user needs to say during voice enrollment.
	 *</p>
	 *
	 *@return	a String indicating the enrollment phrase to be uttered
	 */
	final String getEnrollmentUtterance() {
		// Tries "EnrollmentUtterance", then "textDependentUtterances", then a fixed phrase, so the
		// result is never null.
		String enrollmentUtterance = dictionary.getString( "EnrollmentUtterance" );
		if( enrollmentUtterance != null ) {
			return enrollmentUtterance;
		}
		else {
			String textDependentUtterances = dictionary.getString( "textDependentUtterances" );
			if( textDependentUtterances != null ) {
				return textDependentUtterances;
			}
			else {
				return "My identity is secure because my voice is my passport. Verify me.";
			}
		}
	}
	
	/**
	 *<p>
	 *This method returns the icon assigned to the organization that is using this policy.
	 *</p>
	 *
	 *@return	a byte array of the icon, decoded from Base64
	 */
	final byte[] getServiceProviderIcon() {
		return Base64.decode( dictionary.getString( "ServiceProviderIcon" ) );
	}
	
	/**
	 *<p>
	 *This method returns the name of the organization that is using this policy.
	 *</p>
	 *
	 *@return	a String indicating the service provider name
	 */
	final String getServiceProviderName() {
		return dictionary.getString( "ServiceProviderName" );
	}
	
	/**
	 *<p>
	 *This method returns the description of the transaction.
	 *</p>
	 *
	 *@return	a String indicating the transaction description
	 */
	final String getTransactionDescription() {
		return dictionary.getString( "TransactionDescription" );
	}
	
	/**
	 *<p>
	 *This method returns the transaction identifier associated with this policy.
	 *</p>
	 *
	 *@return	a String indicating the transaction identifier
	 */
	final String getTransactionID() {
		// The first non-null of ServiceProviderTransactionID, SponsorshipTransactionID and
		// TransactionId wins, and the result is null if none is set.
		// setServiceProviderTransactionID writes the first key, so its value takes precedence.
		String transactionID = dictionary.getString( "ServiceProviderTransactionID" );
		if( transactionID == null ) {
			transactionID = dictionary.getString( "SponsorshipTransactionID" );
			if( transactionID == null ) {
				transactionID = dictionary.getString( "TransactionId" );
			}
		}
		return transactionID;
	}
	
	/**
	 *<p>
	 *This method returns the unique identifier of the organization that is using this policy.
	 *</p>
	 *
	 *@return	a String indicating the identifier of the organization
	 */
	final String getServiceProviderIdentifier() {
		// "ServiceProviderIID" takes precedence. setServiceProviderIdentifier writes the other
		// key, so a stored IID value hides it.
		String serviceProviderIdentifier = dictionary.getString( "ServiceProviderIID" );
		if( serviceProviderIdentifier == null ) {
			return dictionary.getString( "ServiceProviderIdentifier" );
		}
		else {
			return serviceProviderIdentifier;
		}
	}
	
	/**
	 *<p>
	 *This method returns the unique identifier of the user.
	 *</p>
	 *
	 *@return	a String indicating the identifier of the user
	 */
	final String getServiceProviderUserIdentifier() {
		// "ServiceProviderUserIID" takes precedence; IXLocalPolicy sets it to "NA".
		String serviceProviderUserIdentifier = dictionary.getString( "ServiceProviderUserIID" );
		if( serviceProviderUserIdentifier == null ) {
			return dictionary.getString( "ServiceProviderUserIdentifier" );
		}
		else {
			return serviceProviderUserIdentifier;
		}
	}
	
	/**
	 *<p>
	 *This method returns the date and time that the transaction was created on the server.
	 *</p>
	 *
	 *@return	a Date object indicating the transaction creation date
	 */
	final Date getTransactionCreationDate() throws Exception {
		// Parse failures propagate to the caller, unlike IXDictionary.getDate, which returns null.
		return Device.parseDateString( dictionary.getString( "TransactionCreationTimestamp" ) );
	}
	
	/**
	 *<p>
	 *This method returns the expiration date of this policy instance.
	 *</p>
	 *
	 *@return	a Date object indicating the expiration date
	 */
	final Date getExpirationDate() throws Exception {
		return Device.parseDateString( dictionary.getString( "ExpirationTimestamp" ) );
	}
	
	/**
	 *<p>
	 *This method returns the date on which this transaction was processed.
	 *</p>
	 *
	 *@return	a Date object indicating the date the transaction was processed
	 */
	final Date getProcessedDate() throws Exception {
		return Device.parseDateString( dictionary.getString( "ProcessedTimestamp" ) );
	}
	
	/**
	 *<p>
	 *This method returns the verification result as text.
	 *</p>
	 *
	 *@return	a String indicating the verification result
	 */
	final String getVerificationResultText() {
		// The code is trimmed and matched ignoring case. A missing or unrecognised code is
		// reported as "EXPIRED".
		String code = dictionary.getString( "VerificationResult" );
		if( code != null ) {
			code = code.trim();
			if( "Y".equalsIgnoreCase( code ) ) {
				return "SUCCESSFUL";
			}
			else if( "N".equalsIgnoreCase( code ) ) {
				return "FAILED";
			}
			else if( "D".equalsIgnoreCase( code ) ) {
				return "DECLINED";
			}
			else if( "F".equalsIgnoreCase( code ) ) {
				return "FRAUD";
			}
		}
		return "EXPIRED";
	}
	
	/**
	 *<p>
	 *This method returns the face liveness instructions for the user.
	 *</p>
	 */
	final String getFaceLivenessInstructions() {
		String instructions = dictionary.getString( "FaceLivenessInstructions" );
		if( instructions == null ){
			// The default uses the IXCommand format, with ";" between entries: say the text for 3
			// seconds, not optional, then display a thank-you for 1 second.
			return "Say:There are no instructions available.:3:0;Display:Thank You!:1";
		}
		else {
			return instructions;
		}
	}
	
	/**
	 *<p>
	 *This method returns the sponsor code.
	 *</p>
	 */
	public String getSponsorCode() {
		return dictionary.getString( "SponsorCode" );
	}
	
	final void setTransactionDescription( String description ) {
		dictionary.put( "TransactionDescription", description );
	}
	
	final void setServiceProviderName( String name ) {
		dictionary.put( "ServiceProviderName", name );
	}
	
	final void setServiceProviderIdentifier( String identifier ) {
		dictionary.put( "ServiceProviderIdentifier", identifier );
	}
	
	final void setServiceProviderTransactionID( String transactionID ) {
		dictionary.put( "ServiceProviderTransactionID", transactionID );
	}
	
	/**
	 *<p>
	 *This method sets the capture script, thereby overriding the default capture script.
	 *</p>
	 *
	 *@param  script	a String with the capture instructions
	 */
	public void setScript( String script ) {
		dictionary.put( "CaptureScript", script );
	}
	
	/**
	 *<p>
	 *This method specifies that there is a need to use the PIN, though the PIN still needs to be set.
	 *</p>
	 */
	public void requirePIN() {
		// Stored as the String "true", because getBoolean casts the value to String and a Boolean
		// object would throw ClassCastException.
		dictionary.put( "IsPINRequired", "true" );
	}
	
	/**
	 *<p>
	 *This method specifies that there is a need to use the duress PIN, though the duress PIN still needs to be set.
	 *</p>
	 */
	public void requireDuressPIN() {
		dictionary.put( "IsDuressPINRequired", "true" );
	}
	
	/**
	 *<p>
	 *This method specifies that SDK clients will use face as a additional factor of authentication.
	 *</p>
	 */
	public void requireFace() {
		dictionary.put( "IsFaceRequired", "true" );
	}
	
	/**
	 *<p>
	 *This method specifies that SDK clients will use palm as a factor of authentication.
	 *</p>
	 */
	public void requirePalm() {
		dictionary.put( "IsPalmRequired", "true" );
	}
	
	/**
	 *<p>
	 *This method specifies that SDK clients will use voice as a additional factor of authentication.
	 *</p>
	 */
	public void requireVoice() {
		dictionary.put( "IsVoiceRequired", "true" );
	}
	
	/**
	 *<p>
	 *This method specifies that SDK clients will use video as an additional factor of authentication.
	 *</p>
	 */
	public void requireVideo() {
		dictionary.put( "isVideo", "true" );
	}
	
	/**
	 *<p>
	 *This method specifies that SDK clients will collect and send information about their location as an additional factor of authentication.
	 *</p>
	 */
	public void requireLocation() {
		dictionary.put( "IsGPSCoordinatesRequired", "true" );
	}
	
}
