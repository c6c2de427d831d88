/*
 * Pairs a numeric error code with an optional message, and looks up user-facing text for a code
 * through Device.getResourceString.
 */
package com.qualevik.identityx.api;

import com.qualevik.identityx.api.platform.Device;

/**
 *<p>
 *This class provides information about errors that occurs as making an authentication request
 *</p>
 */
public class IXError {
	
	private int code;
	private String message;
	
	public IXError( int code ) {
		this.code = code;
	}
	
	public IXError( int code, String message ) {
		this.code = code;
		this.message = message;
	}
	
	public int getCode() {
		return code;
	}
	
	public String getMessage() {
		return message;
	}
	
	/**
	 * Code 7 with message "timeout" gives "7, timeout"; without a message it gives just "7".
	 */
	public String toString() {
		if( message != null ) {
			return code + ", " + message;
		}
		else {
			return String.valueOf( code );
		}
	}
	
	public static String getFriendlyMessage( int errorCode ) {
		return Device.getResourceString( errorCode );
	}
	
	/**
	 * When no resource text exists for the code, it falls back to toString, so some text is still
	 * returned.
	 */
	public String getFriendlyMessage() {
		String friendlyMessage;
		if( ( friendlyMessage = Device.getResourceString( code ) ) != null ) {
			return friendlyMessage;
		}
		else {
			return toString();
		}
	}
	
}
