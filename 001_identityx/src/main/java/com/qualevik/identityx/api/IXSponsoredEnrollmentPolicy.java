/*
 * A policy built on the caller's dictionary that marks it as a sponsored enrollment and writes the
 * sponsor code into it.
 */
package com.qualevik.identityx.api;

public class IXSponsoredEnrollmentPolicy extends IXPolicy
{
	public IXSponsoredEnrollmentPolicy(IXDictionary dictionary, String sponsorCode)
	{
		super(dictionary);

		dictionary.put("IsSponsoredEnrollment", "true");
		dictionary.put("SponsorCode", sponsorCode);
	}

}
