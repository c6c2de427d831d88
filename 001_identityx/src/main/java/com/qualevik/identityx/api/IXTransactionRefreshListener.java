/*
 * Receives the refreshed transactions as a Vector, or an error when the refresh fails.
 */
package com.qualevik.identityx.api;

import java.util.Vector;

public interface IXTransactionRefreshListener 
{
	public void transactionRefreshComplete(Vector<IXTransaction> transactions);
	
	public void transactionRefreshFailed(IXError error);
}
