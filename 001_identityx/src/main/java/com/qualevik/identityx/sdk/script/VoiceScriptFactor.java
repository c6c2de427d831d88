/*
 * Runs the voice step of a verification script. initialize builds the list of phrases to speak,
 * updateLayout binds the record button and level meter, and the button toggles between
 * startRecording and silenceDetected. The recognizer reports levels through speechDetected and
 * finished audio through speechResultAvailable, which submits the audio unless a retry is pending.
 * Each accepted submission moves on to the next phrase. After the last one the voice is marked
 * accepted and the script advances, or it waits for the face step. View changes are posted with
 * runOnUiThread so that they run on the UI thread whichever thread calls them.
 */
package com.qualevik.identityx.sdk.script;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qualevik.identityx.api.IXResponse;
import com.qualevik.identityx.api.network.RequestAdapter;
import com.qualevik.identityx.api.network.Response;
import com.qualevik.identityx.api.script.IXFactor;
import com.qualevik.identityx.api.script.IXFactorLayout;
import com.qualevik.identityx.api.script.IXFactorProperties;
import com.qualevik.identityx.api.script.IXScriptRunner;
import com.qualevik.identityx.sdk.Dialog;
import com.qualevik.identityx.sdk.R;
import com.qualevik.identityx.sdk.internal.common.Events;
import com.qualevik.identityx.sdk.internal.view.Gauge;

import java.util.Vector;

public class VoiceScriptFactor extends UAPScriptFactor {
	
	protected Gauge audiometer=null;
	private FrameLayout meterLayout;
	/**
	 * Phrases shown to the user in order; phrase_index points at the one being recorded and is
	 * compared with the list size to decide when all of them are done.
	 */
	protected Vector<String> phrases=new Vector<String>();
	protected int phrase_index=0;
	private Button continueButton=null;

	/**
	 * Set by retryRecording so that the next speechResultAvailable call drops the discarded audio
	 * instead of submitting it; that call clears it again.
	 */
	protected boolean retry=false;
	/**
	 * True between startRecording and stopRecording; it stops the recognizer from being started
	 * twice and decides what a button click does.
	 */
	protected boolean recording=false;
	
	@Override
	public void create(Activity activity){
		super.create(activity);
		
		// Without a camera preview the state is marked voice-only, which later lets an accepted
		// voice on its own call script.next.
		if (!hasPreview()) {
			state.voiceOnly();
		}
		
		audiometer = new Gauge(activity);
	}
	
	@Override
	public void stop() {
		super.stop();
		
		if (audiometer!=null) audiometer.stop();
	}
	
	@Override
	public boolean initialize(IXScriptRunner scriptRunner,IXFactor f,IXFactorProperties fp,byte[] data){
		boolean result = super.initialize(scriptRunner, f, fp, data);
		// The index is reset on every initialize, so a rerun starts at the first phrase even when
		// fp is null and the old list is kept.
		phrase_index=0;
		if (fp != null) {
			phrases=fp.getChallengePhrases();
		
			// Put the transaction's first utterance at the start of the phrase list
			if (scriptRunner.getTransaction()!=null) {
				String[] userPhrases=scriptRunner.getTransaction().getUtteranceList();
				if (userPhrases.length>0) {
					// Example: challenge phrases [P1, P2] plus the utterance U give [U, P1, P2],
					// so three recordings are needed and U is spoken first.
					phrases.insertElementAt(userPhrases[0], 0);
				}
			}
		}
		return result;
	}
	
	public void updateLayout(IXFactorLayout layout){
		continueButton=(Button)activity.findViewById(R.id.identityx_script_continue);
		meterLayout=(FrameLayout)activity.findViewById(R.id.audio_meter_layout);
		
		enableVoiceInput();
	}
	
	public void startRecording(){
		if (recording) return;
		
		if (audiometer!=null) audiometer.start();	
		factor.startRecognizer();
		
		recording=true;
		if (continueButton!=null) continueButton.setText(R.string.voice_record_stop);
	}
	
	public void stopRecording(){
		if (audiometer!=null) audiometer.stop();
		factor.setRecognizerAlwaysOn(false);
		factor.stopRecognizer();
		
		recording=false;
		if (continueButton!=null) continueButton.setText(R.string.voice_record_start);
	}
	
	public boolean isRecording(){
		return recording;
	}
	
	public void retryRecording(){
		retry=true;
		// Both result keys are cleared because phrases after the first store their audio under
		// challengeAudio (see submitVoiceData).
		factor.clearResult("audio");
		factor.clearResult("challengeAudio");
		
		silenceDetected();
	}
	
	protected void submitVoiceData() {
		
		Events.send(activity, Events.Action.VOICE, Events.State.START);
		
		script.submitData(new RequestAdapter() {
			@Override
			public void requestFailed(Response response) {				
				// A negative response code only sends a script failure event and leaves voice
				// input disabled; any other code discards the audio and lets the user record the
				// same phrase again.
				if(response.getCode() < 0) {
					Events.send(activity, Events.Action.SCRIPT, Events.State.FAIL);
				} else {
					IXResponse res=new IXResponse(response);
					factor.clearResult("audio");
					factor.clearResult("challengeAudio");
	
					enableVoiceInput();
					
					Events.send(activity, Events.Action.VOICE, Events.State.FAIL,res.getProcessingResult());
				}
			}
			
			@Override
			public void requestSucceeded(Response response) {
				IXResponse res=new IXResponse(response);
				if(res.isValidProcessingResult()){
					factor.clearResult("audio");
					factor.clearResult("challengeAudio");
					
					Events.send(activity, Events.Action.VOICE, Events.State.OK);
					
					// Check for other utterances
					if (advancePhrase()) {
						factor.setRecognizerAudioResultKey("challengeAudio");
						enableVoiceInput();
					}
					else {	
						state.voiceAccepted();				
						
						// When the face is already accepted or the step is voice-only, the script
						// moves on; otherwise a completion message is shown and the view is
						// maximized.
						if (state.isFaceAccepted() || state.isVoiceOnly()) {
							script.next();
						}
						else {
							showProgressMessage(R.string.script_voice_verify_complete,false);
							maximize();
						}
					}
				}else{
					// A reply that is not a valid processing result discards the audio, re-enables
					// recording of the same phrase (the index is unchanged) and shows an error
					// chosen from the result code.
					factor.clearResult("audio");
					factor.clearResult("challengeAudio");

					enableVoiceInput();
					
					int rc=res.getProcessingResult();
					
					showErrorMessage(rc, R.string.script_voice_verify_failed);
					
					Events.send(activity, Events.Action.VOICE, Events.State.FAIL,rc);
				}
			}
		});
	}
	
	public void silenceDetected() {
		// Ignore silence once the voice has been accepted
		if (state.isVoiceAccepted()) {
			return;
		}
		
		// Disabling input also stops the recording, so this path ends a capture whether the
		// recognizer, the button or retryRecording triggered it.
		disableVoiceInput();
	}

	public void speechDetected(int threshold, int rms) {
		if(audiometer!=null)
			audiometer.update(threshold, rms);
	}
	
	public void speechResultAvailable() {
		if(retry){
			retry=false;
			return;
		} else {
			submitVoiceData();
		}
	}
	
	protected void enableVoiceInput(){
		// The click listener is reinstalled each time input is enabled; a click while recording
		// ends the capture through silenceDetected, otherwise it starts a new one.
		activity.runOnUiThread(new Runnable(){
			public void run(){
				if (continueButton!=null) {
					continueButton.setEnabled(true);
					continueButton.setVisibility(View.VISIBLE);
					meterLayout.setVisibility(View.VISIBLE);
					
					continueButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (recording) {
								silenceDetected();
							}
							else {
								startRecording();
							}
						}
					});
				}
			
				// Display the phrase to be spoken
				if (phrases!=null && phrases.size()>0 && phrase_index<phrases.size()) {
					String phrase=phrases.elementAt(phrase_index);
					TextView phraseText=(TextView)activity.findViewById(R.id.identityx_script_voice_utterance);
					if (phraseText!=null) phraseText.setText(phrase);
					
					TextView countText=(TextView)activity.findViewById(R.id.identityx_script_voice_utterance_count);
					if (countText!=null) {
						if (phrases.size()>0) {
							// Example: phrase_index 0 with 3 phrases passes 1 and 3 to the
							// voice_progress string.
							countText.setText(activity.getResources().getString(R.string.voice_progress,phrase_index+1,phrases.size()));
							countText.setVisibility(View.VISIBLE);
						}
						else {
							countText.setVisibility(View.GONE);
						}
					}
				}
			}
		});
	}
	
	protected void disableVoiceInput(){
		activity.runOnUiThread(new Runnable(){
			public void run(){
				stopRecording();
				
				if (continueButton!=null) {
					continueButton.setEnabled(false);
					continueButton.setVisibility(View.GONE);
					meterLayout.setVisibility(View.GONE);
				}
				
				// Replace the utterance with a wait message
				TextView phraseText=(TextView)activity.findViewById(R.id.identityx_script_voice_utterance);
				if (phraseText!=null) phraseText.setText(R.string.please_wait);				
			}
		});
	}

	/**
	 * Increments before checking, so it returns false once the index passes the last phrase, and
	 * also when phrases is null.
	 */
	private boolean advancePhrase() {
		phrase_index++;
		if (phrases!=null && phrase_index<phrases.size()) return true;
		
		return false;
	}
	
	@Override
	protected void showProgressMessage(String message, boolean longDuration) {
		// With the record button present, non-empty messages appear as a toast and only long ones
		// also go to the superclass display; null or empty messages show nothing. Without the
		// button, the superclass handles every message.
		if (continueButton!=null) {
			if (message!=null && message.length()>0) {
				Dialog.toast(activity, message, longDuration==true?Toast.LENGTH_LONG:Toast.LENGTH_SHORT);
				if (longDuration==true) super.showProgressMessage(message, longDuration);
			}
		}
		else {
			super.showProgressMessage(message, longDuration);
		}
	}
}
