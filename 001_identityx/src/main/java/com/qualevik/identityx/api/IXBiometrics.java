package com.qualevik.identityx.api;

import com.qualevik.identityx.api.platform.Audio;
import com.qualevik.identityx.api.platform.Image;
import com.qualevik.identityx.api.script.IXFactor;

import java.util.Enumeration;
import java.util.Vector;

/**
 *<p>
 *This class contains user information, which can be staged during enrollment and repurposed for use in Verification.
 *</p>
 */
public class IXBiometrics {
	
	/**
	 * Marks an unset coordinate. isValidLocation compares against it exactly, so a real coordinate
	 * must never be stored as this value.
	 */
	public static final float LOCATION_UNDEFINED = Float.MAX_VALUE;
	
	private String userID, pin, duressPIN, authenticationCode, customerID, providerID;
	private String transactionID, policyID, description;
	private byte[][] faceData, palmData, voiceData;
	private Vector factors, video;
	private boolean fraud;
	private String declineReason;
	private IXDevice device;
	private int options, rangeOffset, rangeLength;
	private double latitude, longitude;
	
	/**
	 * The copy keeps only the user, customer, provider and transaction IDs and the authentication
	 * code. PINs, policy ID, description, factors, capture data, device, options, range, fraud
	 * flag and location start out as they do in a fresh instance.
	 */
	IXBiometrics( IXBiometrics biometrics ) {
		fraud = false;
		pin = duressPIN = "";
		authenticationCode = "";
		description = "";
		policyID = "";
		transactionID = "";
		providerID = "";
		customerID = "";
		factors = new Vector();
		faceData = new byte[3][];
		palmData = new byte[1][];
		voiceData = new byte[3][];
		options = 0;
		rangeOffset = 0;
		rangeLength = 0;
		device = null;
		// These copied values replace the empty defaults set above, so they can be null if the
		// source's fields were null.
		userID = biometrics.userID;
		customerID = biometrics.customerID;
		providerID = biometrics.providerID;
		transactionID = biometrics.transactionID;
		authenticationCode = biometrics.authenticationCode;
		latitude = longitude = LOCATION_UNDEFINED;
	}
	
	/**
	 * Strings start as "" rather than null, so their getters return null only after a setter
	 * stores null. The exceptions are userID, which takes the argument as given, and video and
	 * declineReason, which start null.
	 */
	IXBiometrics( String userID ) {
		fraud = false;
		this.userID = userID;
		pin = duressPIN = "";
		authenticationCode = "";
		description = "";
		policyID = "";
		transactionID = "";
		providerID = "";
		customerID = "";
		factors = new Vector();
		// The slot counts fix the valid indexes: three face images, one palm image and three voice
		// prints. The indexed getters return null outside these ranges.
		faceData = new byte[3][];
		palmData = new byte[1][];
		voiceData = new byte[3][];
		options = 0;
		rangeOffset = 0;
		rangeLength = 0;
		device = null;
		latitude = longitude = LOCATION_UNDEFINED;
	}
	
	/**
	 * Null factors are dropped, so this path never puts a null element into the list.
	 */
	final void addFactor( IXFactor factor ) {
		if( factor != null ) {
			factors.addElement( factor );
		}
	}
	
	/**
	 *<p>
	 *This method will delete all information for those factors that currently have no data.
	 *</p>
	 */
	public void removeFactorsWithoutData() {
		// This builds a new Vector and swaps it in, so a Vector obtained earlier from getFactors
		// keeps every factor, including the empty ones.
		Vector tmp = new Vector();
		java.util.Enumeration e = factors.elements();
		
		while( e.hasMoreElements() ) {
			IXFactor factor = (IXFactor) e.nextElement();
			
			// Each factor's getResult() must be non-null here, or calling isEmpty throws.
			if( !factor.getResult().isEmpty() ) {
				tmp.addElement( factor );
			}
		}
		factors = tmp;
	}
	
	/**
	 *<p>
	 *This method will return all information for each factor (e.g., face, palm, PIN, voice) used in authentication.
	 *</p>
	 *
	 *@return	a Vector containing information for all types of factor
	 */
	public Vector getFactors() {
		// This returns the internal Vector itself, so a caller's changes alter this object's
		// factors.
		return factors;
	}
	
	/**
	 *<p>
	 *This method will delete all information for all factors.
	 *</p>
	 */
	public void removeAllFactors() {
		// The Vector is emptied in place, so references obtained from getFactors also become
		// empty.
		factors.removeAllElements();
	}
	
	final void setDevice( IXDevice value ) {
		device = value;
	}
	
	/**
	 *<p>
	 *This method will return information about the specific device.
	 *</p>
	 *
	 *@return	an IXDevice object containing device information
	 */
	public IXDevice getDevice() {
		return device;
	}
	
	final void setUserID( String value ) {
		userID = value;
	}
	
	/**
	 *<p>
	 *This method will return the identifier, which identifies the user.
	 *</p>
	 *
	 *@return	a String User ID
	 */
	public String getUserID() {
		return userID;
	}
	
	public double getLatitude() {
		return latitude;
	}
	
	final void setLatitude( double value ) {
		latitude = value;
	}
	
	public double getLongitude() {
		return longitude;
	}
	
	final void setLongitude( double value ) {
		longitude = value;
	}
	
	/**
	 * Both coordinates must differ from the sentinel. A location of 0,0 counts as valid.
	 */
	public boolean isValidLocation() {
		if( latitude == LOCATION_UNDEFINED || longitude == LOCATION_UNDEFINED ) {
			return false;
		}
		else {
			return true;
		}
	}
	
	final void setPIN( String value ) {
		pin = value;
	}
	
	/**
	 *<p>
	 *This method will return the PIN, which is used by the user to verify their identity.
	 *</p>
	 *
	 *@return	a String PIN
	 */
	public String getPIN() {
		return pin;
	}
	
	final void setDuressPIN( String value ) {
		duressPIN = value;
	}
	
	/**
	 *<p>
	 *This method will return the duress PIN.
	 *</p>
	 *
	 *@return	a String duress PIN
	 */
	public String getDuressPIN() {
		return duressPIN;
	}
	
	final void setVideo( Vector value ) {
		video = value;
	}
	
	/**
	 *<p>
	 *This method will return the Vector containing the video frames during face capture.
	 *</p>
	 *
	 *@return	a Vector of byte arrays
	 */
	public Vector getVideo() {
		return video;
	}
	
	/**
	 * A null value leaves the slot as it was. Stored images are the output of
	 * Image.resizeAndRotate with 640, 480 and 90, not the input bytes.
	 */
	final void setFaceData( int index, byte[] value, int faceChallengeType ) {
		if( value != null  && index < 3 ) {
			faceData[index] = Image.resizeAndRotate( value, 640, 480, 90 ); 
		}
	}
	
	/**
	 *<p>
	 *This method will return the face image, according to the image type, used for verification.
	 *</p>
	 *
	 *@param  index	an integer position
	 *@return	a byte array of the face captured during the verification process
	 */
	public byte[] getFaceData( int index ) {
		if( index >= 0 && index < 3)  {
			return faceData[index];
		} else  {
			return  null;
		}
	}
	
	/**
	 *<p>
	 *This method will return the all face images used for verification.
	 *</p>
	 *
	 *@return	a byte array containing the face capture used for verification
	 */
	public byte[][] getFaceData() {
		// This returns the internal array. clear() nulls its slots in place, so a caller holding
		// it sees them cleared.
		return faceData;
	}
	
	/**
	 *<p>
	 *This method will return the palm image, according to the image type, used for verification.
	 *</p>
	 *
	 *@param  index	an integer position
	 *@return	a byte array of the palm captured during the verification process
	 */
	public byte[] getPalmData( int index ) {
		// Only index 0 passes this check, which matches the single palm slot.
		if( index >= 0 && index <= 0 ) {
			return palmData[index];
		}
		else {
			return null;
		}
	}

	final void setVoiceData( int index, byte[] value ) {
		if( index < 3 ) {
			// The stored voice print is the output of Audio.compress, so getVoiceData returns
			// those bytes rather than the raw capture.
			voiceData[index] = Audio.compress( value );
		}
	}
	
	/**
	 *<p>
	 *This method will return the voice print, according to the voice type, used for verification.
	 *</p>
	 *
	 *@param  index	an integer position
	 *@return	a byte array of the voice print captured during the verification process
	 */
	public byte[] getVoiceData( int index ) {
		if( index >= 0 && index < 3 ) {
			return voiceData[index];
		}
		else {
			return null;
		}
	}
	
	/**
	 *<p>
	 *This method will return the voice data used for verification.
	 *</p>
	 *
	 *@return	a byte array containing the voice capture used for verification
	 */
	public byte[][] getVoiceData() {
		return voiceData;
	}
	
	final void ignoreFlag( boolean value ) {}
	
	/**
	 *<p>
	 *This method will return the transaction ID, which was assigned to this transaction by your organization.
	 *</p>
	 *
	 *@return	a String Transaction ID
	 */
	public String getTransactionID() {
		return transactionID;
	}
	
	final void setTransactionID( String value ) {
		transactionID = value;
	}
	
	/**
	 *<p>
	 *This method will return the description of the transaction, which was set by your organization.
	 *</p>
	 *
	 *@return	a String Transaction Description
	 */
	public String getDescription() {
		return description;
	}
	
	final void setDescription( String value ) {
		description = value;
	}
	
	/**
	 *<p>
	 *This method will return the ID of your organization (assigned to enable your transactions).
	 *</p>
	 *
	 *@return	a String representing the your organization's ID
	 */
	public String getProviderID() {
		return providerID;
	}
	
	final void setProviderID( String value ) {
		providerID = value;
	}
	
	/**
	 *<p>
	 *This method will return the ID of the authentication policy, which was assigned to the transaction by your organization.
	 *</p>
	 *
	 *@return	a String representing the ID of an authentication policy
	 */
	public String getPolicyID() {
		return policyID;
	}
	
	final void setPolicyID( String value ) {
		policyID = value;
	}
	
	/**
	 *<p>
	 *This method will return the ID of the organization associated with the transaction.
	 *</p>
	 *
	 *@return	a String Customer ID
	 */
	public String getCustomerID() {
		return customerID;
	}
	
	final void setCustomerID( String value ) {
		customerID = value;
	}
	
	/**
	 *<p>
	 *This method will return whether the transaction has been flagged as fraud.
	 *</p>
	 *
	 *@return	a boolean indicating fraud
	 */
	public boolean isFraud() {
		return fraud;
	}
	
	/**
	 * The reason is stored even when state is false, so getDeclineReason can be non-null for a
	 * transaction not flagged as fraud.
	 */
	public void setFraud( boolean state, String reason ) {
		fraud = state;
		declineReason = reason;
	}
	
	/**
	 *<p>
	 *This method will return the decline reason set together with the fraud flag.
	 *</p>
	 *
	 *@return	a String the decline reason
	 */
	public String getDeclineReason() {
		return declineReason;
	}
	
	/**
	 *<p>
	 *This method will return the authentication code.
	 *</p>
	 *
	 *@return	a String Authentication Code
	 */
	public String getAuthenticationCode() {
		return authenticationCode;
	}
	
	final void setAuthenticationCode( String value ) {
		authenticationCode = value;
	}
	
	/**
	 *<p>
	 *This method will return one or more options describing how to process the user's capture to check against the stored capture.
	 *@return	an integer holding the options
	 *</p>
	 */
	public int getOptions() {
		return options;
	}
	
	/**
	 *<p>
	 *This method will set the options describing how to process the user's capture.
	 *</p>
	 *
	 *@param	options an integer holding the options
	 */
	public void setOptions( int options ) {
		this.options = options;
	}

	/**
	 *<p>
	 *This method will enable you to indicate the offset to use to process the captured biometric data relative to the stored data (where the stored data begins with position 0).
	 *Use this method to overwrite the offset on-the-fly.
	 *</p>
	 *
	 *@param  offset the offset relative to the stored data
	 *@param  length the length to use to process, that is, number of words
	 */
	public void setRange( int offset, int length ) {
		// Both values are stored as given, with no range checks.
		rangeOffset = offset;
		rangeLength = length;
	}

	/**
	 *<p>
	 *This method will return the offset to use on processing the user's captured biometric data when checking against the stored data.
	 *@return	an integer indicating the offset
	 *</p>
	 */
	public int getRangeOffset() {
		return rangeOffset;
	}
	
	/**
	 *<p>
	 *This method will return the length to use on processing the user's captured biometric data when checking against the stored data.
	 *@return	an integer indicating the range length
	 *</p>
	 */
	public int getRangeLength() {
		return rangeLength;
	}
	
	/**
	 * This wipes the capture data, PINs, authentication code and factors. Identifiers, transaction
	 * fields, the fraud flag, decline reason, options, range, device and location are kept.
	 */
	public void clear() {
		clearArrays( faceData  );
		clearArrays( palmData  );
		clearArrays( voiceData  );
		video = null;
		pin = duressPIN = authenticationCode = "";
		factors.removeAllElements();
	}
	
	private static void clearArrays( byte[][] data ) {
		for( int i = 0; i < data.length; i++ ) {
			data[i] = null;
		}
	}
	
}
