/*
 * Callbacks for a service: the initialization outcome with the user and whether it was created,
 * incoming transactions, progress, cancellation, and the key refresh outcome.
 */
package com.qualevik.identityx.api;

public interface IXServiceListener 
{
	public void initializeComplete(String user, boolean wasCreated);
	
	public void initializeFailed(IXError error);
	
	public void transactionReceived(IXTransaction transaction);
	
	public void cancel();

	public void progress(String message);
	
	public void keyRefreshComplete();
	
	public void keyRefreshFailed(IXError error);
}
