/*
 * Callbacks reporting a transaction as submitted, as succeeded with its IXResponse, or as failed
 * with an IXError.
 */
package com.qualevik.identityx.api;

public interface IXTransactionListener 
{

	public void transactionSubmitted(IXTransaction transaction);

	public void transactionSucceeded(IXTransaction transaction, IXResponse response);	

	public void transactionFailed(IXTransaction transaction, IXError error);

}
