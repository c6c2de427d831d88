/*
 * Answers whether the device can read fingerprints and whether a finger is registered. Each answer
 * asks the factory for an identifier and returns false when the factory gives none.
 */
package com.qualevik.identityx.sdk.service;

import android.content.Context;

import com.qualevik.identityx.sdk.fingerprint.FingerprintIdentifier;
import com.qualevik.identityx.sdk.fingerprint.FingerprintIdentifierFactory;

public class Capabilities {

	public static boolean isFingerprintSupported(Context context) {
		FingerprintIdentifier fpi=FingerprintIdentifierFactory.getInstance(context,null);
		if (fpi==null) return false;
		return fpi.isSupported();
	}
	
	public static boolean hasRegisteredFinger(Context context) {
		FingerprintIdentifier fpi=FingerprintIdentifierFactory.getInstance(context,null);
		if (fpi==null) return false;
		return fpi.hasRegisteredFinger();
	}
	
}
