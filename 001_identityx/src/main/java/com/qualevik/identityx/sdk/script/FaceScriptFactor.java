/*
 * Marks the password step accepted right after the base initialize, whatever status that returns.
 * It answers a layout update by calling maximize instead of building input views, and its speech
 * callbacks do nothing.
 */
package com.qualevik.identityx.sdk.script;

import android.app.Activity;

import com.qualevik.identityx.api.script.IXFactor;
import com.qualevik.identityx.api.script.IXFactorLayout;
import com.qualevik.identityx.api.script.IXFactorProperties;
import com.qualevik.identityx.api.script.IXScriptRunner;

public class FaceScriptFactor extends UAPScriptFactor {

	public void create(final Activity activity) {
		super.create(activity);
	}

	public boolean initialize(final IXScriptRunner script, final IXFactor factor, final IXFactorProperties parameters, final byte[] image) {
		boolean status = super.initialize(script, factor, parameters, image);
		state.passwordAccepted();	
		return status;
	}

	@Override
	public void updateLayout(final IXFactorLayout layout) {
		maximize();
	}	

	@Override
	public void silenceDetected() {
	}

	@Override
	public void speechDetected(int threshold, int rms) {
	}

	@Override
	public void speechResultAvailable() {
	}

}
