package com.qualevik.identityx.api;

/**
 *<p>
 *This class identifies a custom policy to be used when making an authentication request.
 *</p>
 */
public class IXLocalPolicy extends IXPolicy {

	/**
	 *<p>
	 *This constructor identifies a custom policy to be used when making an authentication request.
	 *</p>
	 *
	 *@param  policyIdentifier identifier of the IdentityX policy to be used.
	 */
	public IXLocalPolicy( String policyIdentifier ) {
		// Marks the policy local so isLocal() returns true. The user identifier is fixed to "NA",
		// and the given identifier becomes getPolicyIdentifier().
		dictionary.put( "IsLocal", "true" );
		dictionary.put( "ServiceProviderUserIID", "NA" );
		dictionary.put( "PolicyIdentifier", policyIdentifier );
	}
	
}
