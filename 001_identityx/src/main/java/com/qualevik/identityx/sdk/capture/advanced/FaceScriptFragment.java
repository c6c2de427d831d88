/*
 * Provides the face step of a capture script: it inflates the face layout, titles the host
 * activity, and creates a FaceScriptFactor for the base fragment to hold. startFaceCapture and
 * stopFaceCapture reach that factor through getScriptFactor and switch its preview-frame capture
 * on or off.
 */
package com.qualevik.identityx.sdk.capture.advanced;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qualevik.identityx.sdk.R;
import com.qualevik.identityx.sdk.internal.script.ScriptFactor;
import com.qualevik.identityx.sdk.internal.script.ScriptFactorFragment;
import com.qualevik.identityx.sdk.script.FaceScriptFactor;

public class FaceScriptFragment extends ScriptFactorFragment {

	public FaceScriptFragment() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.script_face_knowledge, container, false);
	}
	
	@Override
	public void onActivityCreated (Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle(R.string.script_face_title);
	}

	@Override
	protected ScriptFactor onCreateScriptFactor() {
		return new FaceScriptFactor();
	}

	private FaceScriptFactor getFaceScriptFactor() {
		return (FaceScriptFactor)getScriptFactor();
	}

	/**
	 * Both toggles cast the result of getScriptFactor, so the held factor must be the
	 * FaceScriptFactor made in onCreateScriptFactor.
	 */
	public void startFaceCapture() {
		getFaceScriptFactor().setPreviewFrameCapture(true);
	}

	public void stopFaceCapture() {
		getFaceScriptFactor().setPreviewFrameCapture(false);
	}
}
