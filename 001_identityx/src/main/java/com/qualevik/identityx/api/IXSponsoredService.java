/*
 * A sponsored variant of IXService. It stores a key manager endpoint under a setting and starts
 * initialization either from a sponsor code or from the current user with a key-refresh flag. Both
 * paths use the inherited listener and getKeyManager.
 */
package com.qualevik.identityx.api;

public class IXSponsoredService extends IXService
{	
	public IXSponsoredService(Object context)
	{
		super(context);
	}
	
	public void setKeyManager(String keyManagerEndPoint)
	{
		writeSetting("identityx.keymanager", keyManagerEndPoint);
	}
	
	public void initialize(String sponsorCode)
	{
		initialize(sponsorCode, getKeyManager(), listener);
	}
	
	public void initialize(boolean refreshKey)
	{
		initialize(getUser(), getKeyManager(), refreshKey, listener);
	}
}
