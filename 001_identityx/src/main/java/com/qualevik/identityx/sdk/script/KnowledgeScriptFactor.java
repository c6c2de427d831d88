/*
 * Reuses the parent's knowledge form unchanged and only adds a faceAccepted call after initialize.
 * As a result, a verified entry advances the script instead of calling maximize. The status from
 * the base initialize is returned as is.
 */
package com.qualevik.identityx.sdk.script;

import android.app.Activity;

import com.qualevik.identityx.api.script.IXFactor;
import com.qualevik.identityx.api.script.IXFactorProperties;
import com.qualevik.identityx.api.script.IXScriptRunner;

/**
 * Knowledge-only script factor; the face step is marked as accepted on initialization.
 */
public class KnowledgeScriptFactor extends FaceKnowledgeScriptFactor {

	public void create(final Activity activity) {
		super.create(activity);
	}

	public boolean initialize(final IXScriptRunner script, final IXFactor factor, final IXFactorProperties parameters, final byte[] image) {
		boolean status = super.initialize(script, factor, parameters, image);
		state.faceAccepted();
		return status;
	}

}
