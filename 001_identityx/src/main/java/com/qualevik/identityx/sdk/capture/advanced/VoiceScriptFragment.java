/*
 * Serves as the fragment for a voice script factor: it shows the voice layout, sets the screen
 * title, and gives its base class a VoiceScriptFactor, which the start and stop methods then cast
 * back to drive recording.
 */
package com.qualevik.identityx.sdk.capture.advanced;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qualevik.identityx.sdk.R;
import com.qualevik.identityx.sdk.internal.script.ScriptFactor;
import com.qualevik.identityx.sdk.internal.script.ScriptFactorFragment;
import com.qualevik.identityx.sdk.script.VoiceScriptFactor;

public class VoiceScriptFragment extends ScriptFactorFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Passing false leaves attaching the view to the container to the fragment manager.
        return inflater.inflate(R.layout.script_voice, container, false);
    }
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle(R.string.script_voice_title);
	}
	
	@Override
	protected ScriptFactor onCreateScriptFactor() {
		return new VoiceScriptFactor();
	}
	
	private VoiceScriptFactor getVoiceScriptFactor() {
		// The cast holds only while onCreateScriptFactor returns a VoiceScriptFactor.
		return (VoiceScriptFactor) this.getScriptFactor();
	}

	public void startVoiceCapture() {
		getVoiceScriptFactor().startRecording();
	}

	public void stopVoiceCapture() {
		getVoiceScriptFactor().stopRecording();
	}
	
}
