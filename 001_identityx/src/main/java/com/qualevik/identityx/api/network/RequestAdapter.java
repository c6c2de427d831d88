/*
 * Forwards every listener callback to an optional wrapped listener. With none set, each callback
 * does nothing, so subclasses can override only the callbacks they need.
 */
package com.qualevik.identityx.api.network;

public class RequestAdapter implements RequestListener {

	/**
	 * May be null; every method checks it before forwarding.
	 */
	private RequestListener listener;
	
	public RequestAdapter() {
		this(null);
	}
	
	public RequestAdapter(RequestListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void requestSucceeded(Response response) {
		if (listener != null) {
			listener.requestSucceeded(response);
		}
	}
	
	@Override
	public void requestFailed(Response response) {
		if (listener != null) {
			listener.requestFailed(response);
		}
	}
	
	@Override
	public void requestStatus(String status) {
		if (listener != null) {
			listener.requestStatus(status);
		}
	}
	
	@Override
	public void requestCancelled() {
		if (listener != null) {
			listener.requestCancelled();
		}
	}
	
	@Override
	public void requestSent() {
		if (listener != null) {
			listener.requestSent();
		}		
	}
}
