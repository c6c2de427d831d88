/*
 * Provides the script fragment for a combined face and knowledge step. onCreateView inflates
 * script_face_knowledge, onActivityCreated sets the face script title on the host activity after
 * the base class's setup, and onCreateScriptFactor gives the base class a
 * FaceKnowledgeScriptFactor.
 */
package com.qualevik.identityx.sdk.capture.advanced;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qualevik.identityx.sdk.R;
import com.qualevik.identityx.sdk.internal.script.ScriptFactor;
import com.qualevik.identityx.sdk.internal.script.ScriptFactorFragment;
import com.qualevik.identityx.sdk.script.FaceKnowledgeScriptFactor;

/**
 * Hosts a face step together with a knowledge step (face and password).
 */
public class FaceKnowledgeScriptFragment extends ScriptFactorFragment {

	public FaceKnowledgeScriptFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.script_face_knowledge, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle(R.string.script_face_title);
	}

	@Override
	protected ScriptFactor onCreateScriptFactor() {
		return new FaceKnowledgeScriptFactor();
	}
}
