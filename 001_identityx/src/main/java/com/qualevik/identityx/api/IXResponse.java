/*
 * Wraps the key-value reply of a service call in an IXDictionary and gives typed readings of it,
 * most getters reading one fixed key. The "items" list holds different things depending on the
 * reply: transactions, devices or providers, or capture steps that carry Name and Value entries.
 * getCaptureStepResponseMetaData finds a capture step by its name. getRemainingAttempts,
 * isMatched, isValidProcessingResult, getProcessingResult and isVerified combine those step values
 * with ReturnCode to decide the outcome of a capture step.
 */
package com.qualevik.identityx.api;

import com.qualevik.identityx.api.platform.Base64;
import com.qualevik.identityx.api.platform.Device;
import com.qualevik.identityx.api.util.Strings;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

@SuppressWarnings("unchecked")
public class IXResponse 
{
	public static final int IX_OK = 0;

	public static final int IX_ERROR = -1;
	
	/**
	 * getProcessingResult returns this code when attempts have run out without a match, or when
	 * ReturnCode equals MAX_RETRIES_ERROR.
	 */
	public static final int IX_PROCESSING_RESULT_MAX_RETRIES = 999;
	
	public static final int MAX_RETRIES_ERROR = 659;

	private IXDictionary dictionary;

	/**
	 * A null dictionary is replaced with an empty one, so the getters can read keys without a null
	 * check on the dictionary itself.
	 */
	public IXResponse(IXDictionary dictionary)
	{
		this.dictionary = dictionary;
		if (this.dictionary == null) this.dictionary = new IXDictionary();
	}
	
	public IXDictionary getAll()
	{
		return dictionary;
	}

	public String getProfile()
	{
		return dictionary.getString("ProfileIdentifier");
	}
	
	public boolean isBound()
	{
		return dictionary.getBoolean("DeviceBound");
	}

	/**
	 * An explicit "Verified" entry takes precedence over everything else. Otherwise a true
	 * "Matched" wins. Failing both, a "MatchResult" step of MATCH counts only when
	 * isValidProcessingResult also holds.
	 */
	public boolean isVerified()
	{
		if (dictionary.hasKey("Verified")) return dictionary.getBoolean("Verified");
		
		boolean matchResult = dictionary.getBoolean("Matched");
		if (!matchResult)
		{
			if (isValidProcessingResult())
			{
				String value = getCaptureStepResponseMetaData("MatchResult");
				if (value != null) return value.equalsIgnoreCase("MATCH");
			}
			return false;
		}
		return true;
	}

	/**
	 * getTransactions, getDevices and getProviders all return the same "items" list, and capture
	 * steps are read from it too.
	 */
	public Vector getTransactions()
	{
		return dictionary.getList("items");
	}
	
	public Vector getDevices()
	{
		return dictionary.getList("items");
	}
	
	public Vector getProviders()
	{
		return dictionary.getList("items");
	}
	
	public String getDeviceCode()
	{		
		return dictionary.getString("Token");
	}	
	
	/**
	 * The QR image arrives Base64-encoded under "QRCode" and is returned as raw bytes.
	 */
	public byte[] getQRCode()
	{
		return Base64.decode(dictionary.getString("QRCode"));
	}
	
	public String getDeviceGateway()
	{
		return dictionary.getString("deviceGatewayEndpoint");
	}
	
	public String getCertificate()
	{
		return dictionary.getString("certificateData");
	}
	
	public String getOTPKeys()
	{
		return dictionary.getString("SharedSecret");
	}
	
	public int getReturnCode()
	{
		return dictionary.getIntegerFromString("ReturnCode");
	}
	
	public String getType()
	{
		return dictionary.getString("TransactionReturnType");
	}
	
	/**
	 * Calling equals on the literal keeps this false rather than throwing when
	 * TransactionReturnType is absent.
	 */
	public boolean isOTP()
	{
		return "OTP".equals(dictionary.getString("TransactionReturnType"));
	}
	
	public boolean isVirtualCard()
	{
		return "VIRTUALCARD".equals(dictionary.getString("TransactionReturnType"));
	}
	
	public String getOTP()
	{
		return dictionary.getString("AuthenticationCode");
	}
	
	public String getTOTP()
	{
		return dictionary.getString("TOTP");
	}
	
	public int getTOTPTimeToLive()
	{
		return dictionary.getIntegerFromString("TOTPTTL");
	}
	
	public String getVirtualCardNumber()
	{
		return dictionary.getString("CardNumber");
	}
	
	public String getVirtualCardExpiration()
	{
		return dictionary.getString("ExpirationDate");
	}
	
	public String getVirtualCardCVV()
	{
		return dictionary.getString("CVV");
	}
	
	/**
	 * An image is accepted if the face check passed; if it did not, a passed palm check is enough,
	 * and failing that the "Verified" flag decides.
	 */
	public boolean isValidImage()
	{
		boolean facePassResult = dictionary.getBoolean("Passed");
		
		if(facePassResult == false)
		{
			boolean palmPassResult = dictionary.getBoolean("PalmQualityCheckPassed");
			if(palmPassResult)
			{
				return true;
			}
			else
			{
				return dictionary.getBoolean("Verified");
			}
			
		}
		return true;
	}
	
	public boolean isValidVoiceSample()
	{
		return dictionary.getBoolean("VoiceLivenessCheckPassed", true);
	}

	public boolean isValidSponsorCode()
	{
		return dictionary.getBoolean("Matched");
	}

	/**
	 * Returns false only when the reply says a profile already exists for the ID.
	 */
	public boolean isValidUserID()
	{
		boolean isUserIdInUse = dictionary.getBoolean("ProfileExists");
		if(isUserIdInUse)
		{
			return false;
		}
		
		return true;
	}
		
	public boolean isFaceCaptured()
	{
		return dictionary.getBoolean("IsFaceCaptured", true);
	}

	public boolean isPalmCaptured()
	{
		return dictionary.getBoolean("IsPalmCaptured", true);
	}

	public boolean isVoiceCaptured()
	{
		return dictionary.getBoolean("IsVoiceCaptured", true);
	}

	public boolean isPINCaptured()
	{
		return dictionary.getBoolean("IsPINCaptured", true);
	}
	
	public boolean isDuressPINCaptured()
	{
		return dictionary.getBoolean("IsDuressPINCaptured", true);
	}

	public boolean isGPSCoordinatesCaptured()
	{
		return dictionary.getBoolean("IsGPSCaptured", true);
	}

	public String getProviderIdentifier()
	{
		return dictionary.getString("ServiceProviderIdentifier");
	}

	public String getProviderName()
	{
		return dictionary.getString("ServiceProviderName");
	}

	public byte[] getProviderIcon()
	{
		return Base64.decode(dictionary.getString("ServiceProviderIcon"));
	}

	public String getDeviceIdentifier()
	{
		return dictionary.getString("DeviceIdentifier");
	}

	public String getDeviceVersion()
	{
		return dictionary.getString("DeviceOSVersion");
	}
	
	public String getDeviceDescription()
	{
		
		StringBuffer productName = new StringBuffer();
		String make = dictionary.getString("DeviceMake");
		String model = dictionary.getString("DeviceModel");
		String lowerCaseMake = (make != null) ? make.toLowerCase() : ""; 
		String lowerCaseModel = (model != null) ? model.toLowerCase() : "NA"; 
		// Make is prepended only when the model does not already start with it, ignoring case. For
		// example, make "Apple" and model "iPhone" give "Apple iPhone", and make "samsung" and
		// model "Samsung Galaxy" give "Samsung Galaxy". A missing make is left out and a missing
		// model reads "NA".
		if (!lowerCaseModel.startsWith(lowerCaseMake))
		{
			productName.append(make);
			productName.append(" ");
		}
		productName.append((model != null) ? model : "NA");
		
		// Upper-cases the first character, so make "apple" with model "iphone" gives "Apple
		// iphone".
		productName.setCharAt(0, Character.toUpperCase(productName.charAt(0)));
		
		return productName.toString();
	}
	
	/**
	 * A missing or unparseable date yields null instead of an exception; getDeviceLastUsedDate
	 * below behaves the same way.
	 */
	public Date getDeviceActivationDate()
	{
		String activationDate = dictionary.getString("ActivationDate");
		
		try
		{
			return Device.parseDateString(activationDate);
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	public Date getDeviceLastUsedDate()
	{
		String lastUsedDate = dictionary.getString("LastUsed");
		
		try
		{
			return Device.parseDateString(lastUsedDate);
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	public boolean isDeviceBlocked()
	{
		return dictionary.getBoolean("IsDeviceBlocked");
	}
	
	/**
	 * The format is treated as valid as soon as a "ProcessingResult" step with a value exists,
	 * whatever that value is.
	 */
	public boolean isValidProcessingResponseFormat()
	{
		String result = getCaptureStepResponseMetaData("ProcessingResult");
		if (result != null) return true;
		
		return false;
	}
	
	/**
	 * A match on the last allowed attempt counts as valid even if ReturnCode is set. Otherwise any
	 * positive ReturnCode rejects the result. A ProcessingResult of 0 then passes unless a
	 * MatchResult step says something other than MATCH.
	 */
	public boolean isValidProcessingResult()
	{
		if (getRemainingAttempts() == 0 && isMatched())
		{
			return true;
		}
		
		int returnCode = getReturnCode();
		if (returnCode > 0)
		{
			return false;
		}
		
		int processingResult = Strings.intValue(getCaptureStepResponseMetaData("ProcessingResult"));
		if (processingResult == 0)
		{
			String matchResult = getCaptureStepResponseMetaData("MatchResult");
			if (matchResult != null)
			{
				return matchResult.equalsIgnoreCase("MATCH");
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * The checks run in this order: exhausted attempts first, then ReturnCode, then the step
	 * value. For example, RemainingAttempts "0" without a match gives 999, ReturnCode 659 gives
	 * 999, ReturnCode 12 gives 12, and otherwise the parsed ProcessingResult is returned.
	 */
	public int getProcessingResult()
	{
		if (getRemainingAttempts() == 0)
		{
			if (isMatched()) return IX_OK;
			return IX_PROCESSING_RESULT_MAX_RETRIES;
		}
		
		int returnCode = getReturnCode();
		if (returnCode > 0)
		{
			if (returnCode == MAX_RETRIES_ERROR) return IX_PROCESSING_RESULT_MAX_RETRIES;
			return returnCode;
		}
		
		return Strings.intValue(getCaptureStepResponseMetaData("ProcessingResult"));
	}
	
	/**
	 * Returns -1 when the step is absent, so that case does not trigger the exhausted-attempts
	 * branches that test for 0.
	 */
	public int getRemainingAttempts()
	{
		String result = getCaptureStepResponseMetaData("RemainingAttempts");
		if (result == null) return -1;
		
		return Strings.intValue(getCaptureStepResponseMetaData("RemainingAttempts"));
	}
	
	private boolean isMatched()
	{
		String matchResult = getCaptureStepResponseMetaData("MatchResult");
		if (matchResult != null)
		{
			return matchResult.equalsIgnoreCase("MATCH");
		}
		
		return false;
	}
	
	/**
	 * Scans the capture steps in order and returns the trimmed Value of the first step whose Name
	 * matches exactly (case-sensitive) and whose Value is not null. A matching step without a
	 * value is passed over, and the search continues.
	 */
	public String getCaptureStepResponseMetaData(String metaData)
	{
		Vector captureStepList = dictionary.getList("items");
		if (captureStepList != null)
		{
			Enumeration iterator = captureStepList.elements();
			while (iterator.hasMoreElements())
			{
				IXDictionary step = (IXDictionary)(iterator.nextElement());
				
				if (metaData.equals(step.getString("Name")))
				{
					String value = step.getString("Value");
					if (value != null)
					{
						return value.trim();
					}
				}
			}
		}
		
		return null;
	}
}
