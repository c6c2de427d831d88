/*
 * Provides the fingerprint step of a capture script: it inflates the fingerprint layout, titles
 * the host activity, and creates a FingerprintScriptFactor for the base fragment to hold.
 * captureAtStartup and startCapture forward to that factor, which they read back through
 * getScriptFactor.
 */
package com.qualevik.identityx.sdk.capture.advanced;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qualevik.identityx.sdk.R;
import com.qualevik.identityx.sdk.internal.script.ScriptFactor;
import com.qualevik.identityx.sdk.internal.script.ScriptFactorFragment;
import com.qualevik.identityx.sdk.script.FingerprintScriptFactor;

public class FingerprintScriptFragment extends ScriptFactorFragment {

	public FingerprintScriptFragment() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.script_fingerprint, container, false);
	}
	
	@Override
	public void onActivityCreated (Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle(R.string.fingerprint_title);
	}

	@Override
	protected ScriptFactor onCreateScriptFactor() {
		return new FingerprintScriptFactor();
	}

	/**
	 * The cast assumes the held factor is the one onCreateScriptFactor made.
	 */
	private FingerprintScriptFactor getFingerprintScriptFactor() {
		return (FingerprintScriptFactor)getScriptFactor();
	}

	/**
	 * Passes the flag straight to the factor, while startCapture below asks the factor to begin
	 * capturing right away.
	 */
	public void captureAtStartup(boolean value) {
		getFingerprintScriptFactor().captureAtStartup(value);
	}

	public void startCapture() {
		getFingerprintScriptFactor().startCapture();
	}
}
