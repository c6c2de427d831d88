package com.qualevik.identityx.rest.model.support;

/**
 * Legacy Authentication Policy
 *
 */
public class LegacyAuthenticationPolicy {

	/**
	  Is support for Voice enabled. Can be <code>true</code> or <code>false</code>.
	 */
	private Boolean voiceEnabled;

	/**
	  Is support for Voice liveness enabled. Can be <code>true</code> or <code>false</code>.
	 */
	private Boolean voiceLivenessEnabled;

	/**
	  Is support for Face enabled. Can be <code>true</code> or <code>false</code>.
	 */
	private Boolean faceEnabled;

	/**
	  Is support for GPS enabled. Can be <code>true</code> or <code>false</code>.
	 */
	private Boolean gpsEnabled;

	/**
	  Is support for PIN enabled. Can be <code>true</code> or <code>false</code>.
	 */
	private Boolean pinEnabled;

	/**
	  Is support for SMS verification enabled. Can be <code>true</code> or <code>false</code>.
	 */
	private Boolean smsVerificationEnabled;
	
	/**
	  Get whether support for Voice is enabled.
	  
	  @return <code>true</code> if support for Voice is enabled, otherwise <code>false</code>.
	 */
	public Boolean getVoiceEnabled() {
		// A Boolean wrapper, so this returns null until set. Unboxing it directly, as in if
		// (getVoiceEnabled()), throws NullPointerException. The same holds for every getter here.
		return voiceEnabled;
	}

	/**
	  Enable or disable support for Voice.
	  
	  @param voiceEnabled <code>true</code> to enable support for Voice, otherwise <code>false</code>.
	 */
	public void setVoiceEnabled(Boolean voiceEnabled) {
		// Null is accepted and returns the flag to unset, a third state distinct from false.
		this.voiceEnabled = voiceEnabled;
	}

	/**
	  Get whether support for Voice liveness is enabled.
	  
	  @return <code>true</code> if support for Voice liveness is enabled, otherwise <code>false</code>.
	 */
	public Boolean getVoiceLivenessEnabled() {
		// Nothing here ties this to voiceEnabled; liveness may be true while voice is false or
		// null.
		return voiceLivenessEnabled;
	}

	/**
	  Enable or disable support for Voice liveness.
	  
	  @param voiceLivenessEnabled <code>true</code> to enable support for Voice liveness, otherwise <code>false</code>.
	 */
	public void setVoiceLivenessEnabled(Boolean voiceLivenessEnabled) {
		this.voiceLivenessEnabled = voiceLivenessEnabled;
	}

	/**
	  Get whether support for Face is enabled.
	  
	  @return <code>true</code> if support for Face is enabled, otherwise <code>false</code>.
	 */
	public Boolean getFaceEnabled() {
		return faceEnabled;
	}

	/**
	  Enable or disable support for Face.
	  
	  @param faceEnabled <code>true</code> to enable support for Face, otherwise <code>false</code>.
	 */
	public void setFaceEnabled(Boolean faceEnabled) {
		this.faceEnabled = faceEnabled;
	}

	/**
	  Get whether support for GPS is enabled.
	  
	  @return <code>true</code> if support for GPS is enabled, otherwise <code>false</code>.
	 */
	public Boolean getGpsEnabled() {
		// Each flag is independent; setting one never changes another.
		return gpsEnabled;
	}

	/**
	  Enable or disable support for GPS.
	  
	  @param gpsEnabled <code>true</code> to enable support for GPS, otherwise <code>false</code>.
	 */
	public void setGpsEnabled(Boolean gpsEnabled) {
		this.gpsEnabled = gpsEnabled;
	}

	/**
	  Get whether support for PIN is enabled.
	  
	  @return <code>true</code> if support for PIN is enabled, otherwise <code>false</code>.
	 */
	public Boolean getPinEnabled() {
		return pinEnabled;
	}

	/**
	  Enable or disable support for PIN.
	  
	  @param pinEnabled <code>true</code> to enable support for PIN, otherwise <code>false</code>.
	 */
	public void setPinEnabled(Boolean pinEnabled) {
		this.pinEnabled = pinEnabled;
	}

	/**
	  Get whether support for SMS verification is enabled.
	  
	  @return <code>true</code> if support for SMS verification is enabled, otherwise <code>false</code>.
	 */
	public Boolean getSmsVerificationEnabled() {
		// To read unset as false, test explicitly, for example
		// Boolean.TRUE.equals(getSmsVerificationEnabled()).
		return smsVerificationEnabled;
	}

	/**
	  Enable or disable support for SMS verification.
	  
	  @param smsVerificationEnabled <code>true</code> to enable support for SMS verification, otherwise <code>false</code>.
	 */
	public void setSmsVerificationEnabled(Boolean smsVerificationEnabled) {
		this.smsVerificationEnabled = smsVerificationEnabled;
	};
}
