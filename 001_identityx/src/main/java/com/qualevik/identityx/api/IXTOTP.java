/*
 * Produces one-time passwords for a fixed user and secret through a platform TOTP generator.
 * getOTP regenerates on every call, while getTTL only reads the generator without regenerating.
 */
package com.qualevik.identityx.api;

import com.qualevik.identityx.api.platform.TOTP;

public class IXTOTP 
{
	private String userId;
	
	private byte[] secret;
	
	private TOTP totpGenerator;
	
	
	IXTOTP(String userId, byte[] secret)
	{
		this.totpGenerator = new TOTP();
		
		this.userId = userId;
		this.secret = secret;
	}
	
	public String getOTP()
	{
		this.totpGenerator.generate(userId, secret);
		return this.totpGenerator.getOTP();
	}
	
	public int getTTL()
	{
		return this.totpGenerator.getTTL();
	}
}
