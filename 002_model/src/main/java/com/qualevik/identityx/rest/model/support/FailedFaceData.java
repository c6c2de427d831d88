package com.qualevik.identityx.rest.model.support;

/**
 * Failed Face Data
 *
 */
public class FailedFaceData extends FaceData {

	/**
	  The reason for face acquisition failure. This can be one of the following (not exhaustive list):
	  <ul>
	  <li><b>bad photo</b> - no usable data from the capture / capture failure due to environment</li>
	  <li><b>algo error</b> - signal processing issues</li>
	  <li><b>higher resolution photo required</b> - guidance required by Face on using the camera (in the case of Face Biometrics)</li>
	  </ul>
	 */
    protected String failureReason;

	/**
	  Get the reason for face acquisition failure.
	  
	  @return the reason for face acquisition failure.
	 */
    public String getFailureReason() {
        // Free text, and the documented reasons are not exhaustive, so callers must handle any
        // string, including null. The inherited image fields can still be set alongside it.
        return failureReason;
    }

	/**
	  Set the reason for face acquisition failure.
	 * 
	  @param value the reason for face acquisition failure.
	 */
    public void setFailureReason(String value) {
        this.failureReason = value;
    }

}
