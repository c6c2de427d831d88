package com.qualevik.identityx.api.network;

/**
 * A listener for the outcome of a request.
 */
public interface RequestListener {

	/**
	 * Called when a request succeeds.
	 * 
	 * @param response The server response.
	 */
	public void requestSucceeded(Response response);
	
	/**
	 * Called when a request fails.
	 * 
	 * @param response The server response.
	 */
	public void requestFailed(Response response);
	
	/**
	 * Called with a status update.
	 * 
	 * @param status The current status.
	 */
	public void requestStatus(String status);
	
	/**
	 * Called when a request is cancelled.
	 */
	public void requestCancelled();
	
	/**
	 * Called when a request has been sent.
	 */
	public void requestSent();
}
