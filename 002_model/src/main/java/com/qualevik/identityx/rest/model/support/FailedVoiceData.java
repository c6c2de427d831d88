package com.qualevik.identityx.rest.model.support;

/**
 * Failed Voice Data
 *
 */
@SuppressWarnings("serial")
public class FailedVoiceData extends VoiceData {

	/**
	  The reason for voice acquisition failure. This can be one of the following (not exhaustive list):
	  <ul>
	  <li><b>bad audio</b> - no usable data from the capture device/capture failure due to environment</li>
	  <li><b>algo error</b> - signal processing issues </li>
	  <li><b>speech too soft or not detected</b> - guidance required by Voice on using the microphone (in the case of voice biometrics)</li>
	  <li><b>too much noise in the audio</b></li>
	  </ul>
	 */
	protected String failureReason;

	/**
	  Get the reason for voice acquisition failure.
	  
	  @return the reason for voice acquisition failure.
	 */
    public String getFailureReason() {
        // Free text, not a closed set, so handle unknown strings and null. No serialVersionUID is
        // declared, so if serialized, field changes alter the computed stream id.
        return failureReason;
    }

	/**
	  Set the reason for voice acquisition failure.
	 * 
	  @param value the reason for voice acquisition failure.
	 */
    public void setFailureReason(String value) {
        this.failureReason = value;
    }

}
