package com.qualevik.identityx.sdk.fingerprint;

/** Represents a fingerprint identifier. */
public interface FingerprintIdentifier {
	
	/** Status code indicating success. */
	public static final int STATUS_SUCCESS = 0;

	/** Status code indicating failure. */
	public static final int STATUS_FAILED = 1;

	/** Status code indicating a timeout. */
	public static final int STATUS_TIMEOUT = 2;
	
	/** Status code indicating cancellation. */
	public static final int STATUS_CANCELLED = 3;
	
	/** Status code indicating a failure due to fingerprints not being supported on the device. */
	public static final int STATUS_NOT_SUPPORTED = 4;
	
	/** Status code indicating a failure due to fingerprints not being registered on the device. */
	public static final int STATUS_NOT_REGISTERED = 5;

	/** Initializes the fingerprint identifier. */
	public void initialize();
	
	/** Determines whether fingerprints are supported on the device. */
	public boolean isSupported();

	/** Determines whether a finger has been registered with the device. */
	public boolean hasRegisteredFinger();
	
	/** Starts the registration of a fingerprint. */
	public void registerFinger();
	
	/** Starts identification of the user with a dialog.
	 * @param showPwOpt whether the dialog offers the password option */
	public void identifyWithDialog(boolean showPwOpt);
	
	/** Starts the fingerprint scanner, retrying after failed attempts until identification completes. */
	public void identify();
		
	/** Cancels fingerprint identification. */
	public void cancel();
	
}
