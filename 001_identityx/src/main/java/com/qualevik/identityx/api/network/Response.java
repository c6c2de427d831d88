/*
 * Carries an HTTP result as the dictionary entries "code" and "message", plus the id of the
 * request it answers, which stays 0 when built with a null request.
 */
package com.qualevik.identityx.api.network;

import com.qualevik.identityx.api.IXDictionary;

/**
 * A dictionary used to report the result of an HTTP request.
 */
public class Response extends IXDictionary {

	
	private int requestId = 0;

	public Response (Request request) {
		super();
		if (request != null) {
			requestId = request.getId();
		}
	}

	/**
	 * The code is stored as text, and getCode parses it back, so -1 round-trips as "-1".
	 */
	public void setCode(int code) {
		put("code", String.valueOf(code));
	}

	public void setMessage(String message) {
		if (message != null) {
			put("message", message);
		}
	}

	/*
	 * @return Always false.
	 */
	public boolean isValid ()
	{
		return false;
	}

	public int getCode() {
		return getIntegerFromString("code");
	}

	public String getMessage() {
		return getString("message");
	}

	public int getRequestId() {
		return requestId;
	}
}
