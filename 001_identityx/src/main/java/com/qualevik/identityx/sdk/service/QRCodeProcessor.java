package com.qualevik.identityx.sdk.service;

import android.content.Context;

import com.qualevik.identityx.api.IXQRCodeParser;
import com.qualevik.identityx.api.IXService;
import com.qualevik.identityx.sdk.Settings;

/**
 * Applies a scanned QR code to the settings or the service, depending on the code type.
 */
public class QRCodeProcessor {

	private Context context;
	private IXService service;
	private IXQRCodeParser parser;

	public QRCodeProcessor(Context context, IXService service, String result) {
		this.context = context;
		this.service = service;
		
		// Any parse failure leaves the parser null, so process() returns false instead of
		// throwing.
		try {
			parser = new IXQRCodeParser(result);
		} catch (Exception e) {
			parser = null;
		}
		
	}
	
	public IXQRCodeParser getParser() {
		return parser;
	}
	
	/**
	 * The type checks run in order, so the first matching type wins. Unknown types and any
	 * exception give false.
	 */
	public boolean process() {

		try {

			if (parser == null) {
				return false;
			}

			Settings settings = new Settings(context);
			
			if (parser.isSponsoredEnrollment()) {
				// Sponsored Enroll code.
				
				settings.setString("identityx.devicegateway", null);
				settings.setSponsoredEnrollService(parser.getCode(), parser.getKeyManagerUrl());
				
				return true;
				
			} else if (parser.isAddDevice()) {
				// Sponsored Add Device code.
				
				settings.setString("identityx.devicegateway", null);
				settings.setSponsoredDeviceService(parser.getCode(), parser.getKeyManagerUrl());
				
				return true;
				
			} else if (parser.isEnrollment()) {
				// Standard Enrollment.
	            
	            // Switching the service drops the stored user id; the code's user id, when it
	            // carries one, is stored after it.
	            settings.setService(null, parser.getKeyManagerUrl(), parser.getDeviceGatewayUrl());
	            String userId = parser.getUserId();
	            if(userId != null) {
	            	settings.setString("user.id", userId);
	            }
	            
	            return true;
	    	
			} else if (parser.isAddMerchant()) {
				// Service Provider code.
				
				if (service == null) {
					// Without a service a service provider code cannot be processed.
					return false;
				}

				// This needs a service, so a processor built with a null service rejects provider
				// and transaction codes.
				service.addProvider(parser.getCode());
				return true;

			} else if (parser.isVerifyTransaction()) {
				// Transaction code.

				if (service == null) {
					// Without a service a transaction code cannot be processed.
					return false;
				}

				service.createTransaction(parser.getServiceProvider(), parser.getPolicyIdentifier(), parser.getTransactionId(), parser.getTransactionDescription());
				return true;

			} else if (parser.isConfigurationCode()) {
				// Configuration code.
				return true;
			}

		} catch (Exception e) {
			return false;
		}
				
		return false;
		
	}
	
}
