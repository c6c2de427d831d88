package com.qualevik.identityx.sdk.fingerprint;

/** The listener interface allowing an Activity to receive fingerprint events. */
public interface FingerprintIdentifierListener {

	/** Called on successful completion of the identifier initialisation. */
	public void onInitializeComplete();
	
	/** Called on failed completion of the identifier initialisation. */
	public void onInitializeFailed(int errorCode);

	/** Called on completion of the process of registering a fingerprint. */
	public void onFingerRegistered();

	/** Called when the identifier is ready for identification of a fingerprint. */
	public void onIdentifyReady();
	
	/** Called on the initiation of the fingerprint identification process. */
	public void onIdentifyStarted();
	
	/** Called when the fingerprint identification process ends with success, cancellation or timeout. */
	public void onIdentifyComplete(int errorCode);

	/** Called on failed completion of the fingerprint identification process. */
	public void onIdentifyFailed(int errorCode);

	/** Whether a fingerprint is registered; false unless the listener can tell. */
	public default boolean hasRegisteredFinger() {
		return false;
	}

	/** Starts registering a fingerprint; nothing unless the listener can. */
	public default void registerFinger() {
	}
	
}
