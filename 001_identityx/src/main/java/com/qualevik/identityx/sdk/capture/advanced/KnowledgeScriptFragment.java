package com.qualevik.identityx.sdk.capture.advanced;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qualevik.identityx.sdk.R;
import com.qualevik.identityx.sdk.internal.script.ScriptFactor;
import com.qualevik.identityx.sdk.internal.script.ScriptFactorFragment;
import com.qualevik.identityx.sdk.script.KnowledgeScriptFactor;

/**
 * Hosts a knowledge step (the fields of the factor's layout) with no camera preview. The title
 * comes from the factor's layout.
 */
public class KnowledgeScriptFragment extends ScriptFactorFragment {

	public KnowledgeScriptFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.script_knowledge, container, false);
	}

	@Override
	protected ScriptFactor onCreateScriptFactor() {
		return new KnowledgeScriptFactor();
	}
}
