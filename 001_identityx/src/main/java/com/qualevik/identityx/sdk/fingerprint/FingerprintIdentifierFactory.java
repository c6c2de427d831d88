/*
 * Chooses a fingerprint identifier by comparing the device manufacturer to "SAMSUNG", ignoring
 * case. Any other manufacturer yields null, so callers must check the result.
 */
package com.qualevik.identityx.sdk.fingerprint;

import android.content.Context;

import com.qualevik.identityx.api.platform.Device;

public class FingerprintIdentifierFactory {

	private static String samsungManufacturer = "SAMSUNG";

	public static FingerprintIdentifier getInstance(Context context, FingerprintIdentifierListener listener) {
		
		String manufacturer = Device.getManufacturer();
		
		if (samsungManufacturer.equalsIgnoreCase(manufacturer)) {
			return new SamsungFingerprintIdentifier(context, listener);
		}
		
		return null;
	}
	
}
