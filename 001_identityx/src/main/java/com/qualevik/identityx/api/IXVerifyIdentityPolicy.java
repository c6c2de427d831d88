/*
 * A policy for identity verification that sets IsVerifyIdentity, writes "NA" as
 * ServiceProviderUserIID, and records the given policy identifier.
 */
package com.qualevik.identityx.api;

public class IXVerifyIdentityPolicy extends IXPolicy 
{
	public IXVerifyIdentityPolicy(String policyIdentifier)
	{
		dictionary.put("IsVerifyIdentity", "true");
		dictionary.put("ServiceProviderUserIID", "NA");
		
		dictionary.put("PolicyIdentifier", policyIdentifier);
	}
}
