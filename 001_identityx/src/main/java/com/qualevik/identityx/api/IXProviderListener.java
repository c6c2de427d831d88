/*
 * Receives the result of a provider list request: a Vector of providers, or an error.
 */
package com.qualevik.identityx.api;

import java.util.Vector;

public interface IXProviderListener 
{
	public void providerListReceived(Vector providers);
	
	public void providerRequestFailed(IXError error);
}
