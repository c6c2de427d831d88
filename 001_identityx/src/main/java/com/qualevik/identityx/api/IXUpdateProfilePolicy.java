/*
 * Builds a profile-update policy either from an earlier response's dictionary or from a policy
 * identifier. Both set IsUpdateProfile to "true" and ServiceProviderUserIID to "NA". In the first
 * constructor these flags are written after the response entries.
 */
package com.qualevik.identityx.api;

public class IXUpdateProfilePolicy extends IXPolicy
{
	public IXUpdateProfilePolicy(IXResponse response)
	{
		dictionary.put(response.getAll());
		
		dictionary.put("IsUpdateProfile", "true");
		dictionary.put("ServiceProviderUserIID", "NA");
	}
	
	public IXUpdateProfilePolicy(String policyIdentifier)
	{
		dictionary.put("IsUpdateProfile", "true");
		dictionary.put("ServiceProviderUserIID", "NA");
		
		dictionary.put("PolicyIdentifier", policyIdentifier);
	}
	
}
