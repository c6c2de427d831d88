/*
 * Provides the script fragment for a text-prompted voice step. onCreateView inflates
 * script_text_prompt, onActivityCreated sets the voice script title after the base class's setup,
 * and onCreateScriptFactor gives the base class a TextPromptScriptFactor to drive the recording.
 */
package com.qualevik.identityx.sdk.capture.advanced;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qualevik.identityx.sdk.R;
import com.qualevik.identityx.sdk.internal.script.ScriptFactor;
import com.qualevik.identityx.sdk.internal.script.ScriptFactorFragment;
import com.qualevik.identityx.sdk.script.TextPromptScriptFactor;

/**
 * Hosts a text-prompted voice step: the user reads out the numbers that scroll past while
 * recording.
 */
public class TextPromptScriptFragment extends ScriptFactorFragment {

	public TextPromptScriptFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view to the
		// container.
		return inflater.inflate(R.layout.script_text_prompt, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle(R.string.script_voice_title);
	}

	@Override
	protected ScriptFactor onCreateScriptFactor() {
		return new TextPromptScriptFactor();
	}
}
