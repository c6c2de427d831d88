/*
 * Adapts the Spass fingerprint SDK to FingerprintIdentifier and forwards SDK events to an optional
 * listener. initialize checks whether the fingerprint feature is enabled and reports the result
 * through the listener. identify runs a background thread that starts an attempt and waits on lock
 * until onFinished wakes it. A failure starts a retry, while success, cancellation or timeout sets
 * identifyFinished and ends the loop. identifyWithDialog hands the whole exchange to the SDK
 * dialog and has no retry loop.
 */
package com.qualevik.identityx.sdk.fingerprint;

import android.content.Context;
import android.util.Log;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

/** Obtains fingerprints on the Samsung platform. */
public class SamsungFingerprintIdentifier implements FingerprintIdentifier, SpassFingerprint.IdentifyListener {

	private SpassFingerprint spassFingerprint;
	private Spass spass;
	private boolean supported = false;
	private Context context;
	private FingerprintIdentifierListener listener;	
	/**
	 * Guards the handoff between the retry thread and onFinished; identifyFinished is set while
	 * holding it.
	 */
	private Object lock = new Object(); 
	/**
	 * Reset by each identify call, and set only on success, cancellation or timeout.
	 */
	private boolean identifyFinished = false;
		
	public SamsungFingerprintIdentifier(Context context, FingerprintIdentifierListener listener) {
		this.context = context;
		this.listener = listener;
		this.spassFingerprint = new SpassFingerprint(context);
		this.spass = new Spass();
	}
	
	@Override
	public void initialize() {
		
		// Reset first, so a failed re-initialization never leaves an earlier true value.
		supported = false;
		
		try {
			spass.initialize(context);
			// Either caught exception leaves supported false, which the listener receives as
			// STATUS_NOT_SUPPORTED.
			supported = spass.isFeatureEnabled(Spass.DEVICE_FINGERPRINT);
		} catch (SsdkUnsupportedException e) {
			Log.e(this.getClass().getSimpleName(), "Not supported");
		} catch (UnsupportedOperationException e) {
			Log.d(this.getClass().getSimpleName(), "Not supported");
		}
		
		if (listener != null) {
			if (supported) {
				listener.onInitializeComplete();
			} else {
				listener.onInitializeFailed(STATUS_NOT_SUPPORTED);
			}
		}
	}

	@Override
	public boolean isSupported() {
		
		// Unlike initialize, this only returns the result and notifies no listener.
		try {
			spass.initialize(context);
			return spass.isFeatureEnabled(Spass.DEVICE_FINGERPRINT);
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(), e.getMessage());
		}
		
		return false;
	}
				
	@Override
	public boolean hasRegisteredFinger() {
		return spassFingerprint.hasRegisteredFinger();
	}

	@Override
	public void registerFinger() {
		spassFingerprint.registerFinger(context, new SpassFingerprint.RegisterListener() {
			public void onFinished()
			{
				if (listener != null) {
					listener.onFingerRegistered();
				}				
			}
		});
	}

	@Override
	public void identifyWithDialog(boolean showPwOpt) {
		// A missing fingerprint is reported through onInitializeFailed with STATUS_NOT_REGISTERED,
		// not through an identify callback.
		if (hasRegisteredFinger()) {
			spassFingerprint.startIdentifyWithDialog(context, this, showPwOpt);
		} else {
			if (listener != null) {
				listener.onInitializeFailed(STATUS_NOT_REGISTERED);
			}
		}
	}

	@Override
	public void identify() {
		
		if (!hasRegisteredFinger()) {
			if (listener != null) {
				listener.onInitializeFailed(STATUS_NOT_REGISTERED);
			}
			return;
		}
			
		// Cleared before the thread starts, so a previously finished run does not end the new loop
		// at once.
		identifyFinished = false;
		
		new Thread(new Runnable() {	
			@Override
			public void run() {
				while (!identifyFinished) {

					// Retry if incorrect fingerprint was used. The attempt starts under the lock,
					// so its result cannot be notified before the wait begins.
					try {
						synchronized(lock) {
							startIdentifyAttempt();
							// wait releases the lock, and onFinished must take that lock to
							// notify, so its notification can only arrive once this thread is
							// waiting.
							lock.wait();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	private void startIdentifyAttempt() {
		if (hasRegisteredFinger()) {
			spassFingerprint.startIdentify(this);
		}		
	}
	
	@Override
	public void cancel() {
		try {
            spassFingerprint.cancelIdentify();
        } catch (Exception e){
        	Log.d(this.getClass().getSimpleName(), e.getMessage());
        }		
	}
	
	/** Maps a Samsung Pass event status to an identifier status code. */
	private int mapStatus(int status) {
		// 0 and 100 map to success, 4 to timeout, 8 to cancelled, and every other value, such as
		// 12, to failed.
		switch (status) {
			case 0:
				return STATUS_SUCCESS;
			case 4:
				return STATUS_TIMEOUT;
			case 7:
				return STATUS_FAILED;
			case 8:
				return STATUS_CANCELLED;
			case 12:
				return STATUS_FAILED;
			case 16:
				return STATUS_FAILED;
			case 100:
				return STATUS_SUCCESS;
			default:
				return STATUS_FAILED;
		}
	}

	@Override
	public void onFinished(int eventStatus) {
		
		int status = mapStatus(eventStatus);
		
		// mapStatus returns only four codes, so this branch handles STATUS_FAILED only. It wakes
		// the retry thread without finishing, and the next attempt then starts.
		if (status != STATUS_SUCCESS && status != STATUS_CANCELLED && status != STATUS_TIMEOUT) {
			if (listener != null) {
				listener.onIdentifyFailed(status);
			}
			if (status == STATUS_FAILED) {
				synchronized(lock) {
					lock.notifyAll();
				}
			}
		} else {
			if (listener != null) {
				listener.onIdentifyComplete(status);
			}			
			// The flag is set before notifying, so the woken thread sees it and leaves its loop.
			synchronized(lock) {
				identifyFinished = true;
				lock.notifyAll();
			}

		}
	}
	
	@Override
	public void onReady() {
		if (listener != null) {
			listener.onIdentifyReady();
		}	
	}
	@Override
	public void onStarted() {
		if (listener != null) {
			listener.onIdentifyStarted();
		}
	}

}
