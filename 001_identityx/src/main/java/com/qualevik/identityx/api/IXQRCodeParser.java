/*
 * Parses a scanned QR code into an action word and a table of parameters, all in the constructor,
 * and then answers queries from that state. The text is decoded, any prefix through "://" is
 * dropped, the piece before "?" becomes the action, and the rest is split on "&" and then "=". The
 * is-methods compare the action with fixed words, and each getter looks up one fixed short key,
 * giving null when the code did not carry it.
 */
package com.qualevik.identityx.api;

import com.qualevik.identityx.api.platform.Device;
import com.qualevik.identityx.api.util.Strings;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public class IXQRCodeParser 
{
	private String action;
	private Hashtable parameters;
	
	public IXQRCodeParser(String qrCode) throws UnsupportedEncodingException
	{
		action = "";
		parameters = new Hashtable();
		
		String decodedQRCode = Device.decode(qrCode);
		
		int nProtocolPos = decodedQRCode.indexOf("://");
		if (nProtocolPos >= 0)
		{
			decodedQRCode = decodedQRCode.substring(nProtocolPos+3);
		}
		
		String[] actionAndParams = Strings.split(decodedQRCode, "?");
		// If the split gives fewer than two pieces, the action stays empty, so every is-method
		// returns false and the parameter table stays empty.
		if (actionAndParams != null && actionAndParams.length > 1)
		{
			action = actionAndParams[0];
			
			String parameterString = actionAndParams[1];
			
			String[] params = Strings.split(parameterString, "&");
			if (params != null)
			{
				for (int i=0; i<params.length; i++)
				{
					String[] keyValue = Strings.split(params[i], "=");
					// Pairs that split into fewer than two parts are skipped, and only the second
					// part is kept as the value; a repeated key replaces the earlier value in the
					// Hashtable.
					if (keyValue != null && keyValue.length > 1)
					{
						// Keys are lowercased so that "SC=123" is still found by getCode, while
						// values keep their case.
						String key = keyValue[0].toLowerCase();
						String value = keyValue[1];
						parameters.put(key, value);
					}
				}
			}
		}
	}
	
	public String getAction()
	{
		return action;
	}
	
	public boolean isSponsoredEnrollment()
	{
		return action.equals("sponsor");
	}
	
	public boolean isAddDevice()
	{
		return action.equals("device");
	}
	
	public boolean isAddMerchant()
	{
		return action.equals("merchant");
	}
	
	public boolean isVerifyTransaction()
	{
		return action.equals("verify");
	}
	
	public boolean isEnrollment()
	{
		return action.equals("enroll");
	}
	
	public boolean isConfigurationCode()
	{
		return action.equals("config");
	}
	
	public String getKeyManagerUrl()
	{
		return (String)(parameters.get("km"));
	}
	
	public String getTermsAndConditionUrl()
	{
		return (String)(parameters.get("tc"));
	}
	
	public String getDeviceGatewayUrl()
	{
		return (String)(parameters.get("dg"));
	}

	public String getCode()
	{
		return (String)(parameters.get("sc"));
	}

	public String getTransactionId()
	{
		return (String)(parameters.get("tid"));
	}

	public String getPolicyIdentifier()
	{
		return ((String)(parameters.get("py")));
	}

	public String getServiceProvider()
	{
		return ((String)(parameters.get("sp")));
	}

	public String getTransactionDescription()
	{
		return ((String)(parameters.get("in")));
	}
	
	public String getUserId()
	{
		return ((String)(parameters.get("id")));
	}
	
}
