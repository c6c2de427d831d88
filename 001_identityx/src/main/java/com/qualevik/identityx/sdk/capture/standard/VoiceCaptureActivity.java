/*
 * Records one voice sample for each phrase in the current transaction's utterance list, showing
 * each phrase with a progress count, and submits all samples together once the last one is
 * recorded. A single button toggles between startRecording and stopRecording. While recording, an
 * Audio recorder and a Gauge share one bounded queue, and a timer ends the recording after ten
 * seconds. The current index and the recorded bytes are saved to the Bundle and restored when the
 * activity is recreated. A failed submission clears every sample and starts again from the first
 * phrase.
 */
package com.qualevik.identityx.sdk.capture.standard;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.qualevik.identityx.api.IXDictionary;
import com.qualevik.identityx.api.IXError;
import com.qualevik.identityx.api.IXTransaction;
import com.qualevik.identityx.api.platform.Audio;
import com.qualevik.identityx.sdk.BusyIndicator;
import com.qualevik.identityx.sdk.Dialog;
import com.qualevik.identityx.sdk.R;
import com.qualevik.identityx.sdk.capture.CaptureController;
import com.qualevik.identityx.sdk.internal.view.Gauge;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

public class VoiceCaptureActivity extends StandardCaptureActivity {
		
	private Audio audioRecorder = null;
	/**
	 * Holds one WAV byte array per utterance, in the same order as utterances. It is sized in
	 * initUtterances and replaced on a full reset.
	 */
	private byte[][] voiceSamples = null;
					
	private TextView progressView;
	private TextView utteranceView;
	private int utteranceCount = 0;
	/**
	 * Index of the phrase being recorded. It equals utteranceCount once every phrase has a sample,
	 * and resetRecordingState then hides the button.
	 */
	private int currentIndex = 0;
	private String[] utterances;
	
	private Gauge gauge;
	/**
	 * Guards startRecording and stopRecording against repeat calls from the button, the timer and
	 * onPause.
	 */
	private Boolean recording = false;
    private Timer timer = null;
	
    @Override
	public void onCreate(Bundle b) 
	{
		super.onCreate(b);
		
		setContentLayout(R.layout.capture_voice);
		setTitle(R.string.voice_title);
	            				
		// Must run before the restore below, because it allocates voiceSamples with utteranceCount
		// slots for the restored bytes to fill.
		initUtterances();
		
        // Recover the state
        if (b != null) {
        	currentIndex = b.getInt("sample");
        	
        	// Recover the recorded samples
        	for (int sampleIndex = 0; sampleIndex < utteranceCount; sampleIndex++)
        	{
        		// A key that is absent leaves a null in that slot.
        		voiceSamples[sampleIndex] = b.getByteArray("bytes" + sampleIndex);
        	
        	}
        }
                		
		// False keeps the restored index. A restored index past the last phrase hides the button
		// and shows the please-wait text.
		resetRecordingState(false);
				        
        // Set the button
        Button btn = (Button) findViewById(R.id.record);
        btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (recording) {					
					stopRecording();
				} else {									
					startRecording();
				}
			}
		});
                    
	}

	@Override
	public void onSaveInstanceState (Bundle outState)
	{
		outState.putInt("sample", currentIndex);
		for (int sampleIndex = 0; sampleIndex < utteranceCount; sampleIndex++)
    	{
			// Keys are "bytes0", "bytes1" and so on, and must match the names read back in
			// onCreate.
			outState.putByteArray("bytes" + sampleIndex, voiceSamples[sampleIndex]);
    	
    	}
		
		super.onSaveInstanceState(outState);
	}

	
	@Override
    protected void onPause() {
    	super.onPause();	
    	// stopRecording stores whatever audio was captured as the current sample, so pausing
    	// mid-recording can advance or submit just like pressing stop.
    	stopRecording();
    }
	
	@Override
	protected void onResume() {
		super.onResume();
	}		
	
	private void submitTransaction() {
		IXTransaction transaction = CaptureController.getInstance().getTransaction();
		// Without a transaction nothing is submitted and the busy indicator is not shown.
		if (transaction != null) {
			BusyIndicator.setBusy(this, true);
			
			IXDictionary voiceSampleDict = new IXDictionary();
			
			// The whole array goes under the voice key, with its slots in utterance order.
			voiceSampleDict.put(IXTransaction.IX_DATA_VOICE, voiceSamples);
			transaction.submit(voiceSampleDict, this);
		}		
	}
	    
    private void startRecording() {
    	if (recording) {  
    		return;
    	}
    	    	
    	setButtonText(R.id.record, R.string.voice_record_stop);
    	recording = true;

    	// Create the Gauge instance
		LinkedBlockingQueue samples = new LinkedBlockingQueue(5000);
		gauge = new Gauge(this, samples);
    	
		// Create the Audio instance
		audioRecorder = new Audio(8000, samples);
		audioRecorder.start();
		
		// Start the Gauge instance
		gauge.start();

		// Create a limit timer
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		// TimeConstraint fires after 10000 ms (10 s) and posts stopRecording to the UI thread.
		timer.schedule(new TimeConstraint(), 10000);
    }
    
    private void stopRecording() {   	
    	// A timer firing after a manual stop returns here without doing anything.
    	if (!recording) {
    		return;
    	}
    	
    	// Cancel the limit timer
    	if (timer != null) {
			timer.cancel();
		}
    	
    	// Stop the gauge
    	if (gauge != null) {
    		gauge.stop();
    	}
    	   	
    	recording = false;
       	
       	if (audioRecorder != null) {
       		audioRecorder.stop();
       		
				try
				{
					byte[] output = audioRecorder.getWavData();
					
					if (output != null) {
						
						// The sample is stored before the index moves on. With 3 phrases,
						// recording index 2 stores the third sample, advanceUtterance raises the
						// index to 3 and returns false, and the samples are submitted.
						voiceSamples[currentIndex] = output;
						
						if ( !advanceUtterance() )
					{							
						// Submit the results					
						submitTransaction();
					}
				
					} else {
						// The index is not advanced, so the same phrase can be recorded again.
						Dialog.show(this, "No voice data was recorded. The required audio format may not be supported by your device.");
					}				
					
				} catch (Exception e) {
					Log.e(this.getClass().getSimpleName(), String.valueOf(e.getMessage()));
				} finally {
					// The recorder is dropped whatever the outcome; startRecording always creates
					// a new one.
					audioRecorder = null;
        		}        		
			}
        			
		setButtonText(R.id.record, R.string.voice_record_start);
    }

	/**
	 * Hides and disables the button together, and shows and enables it together.
	 */
	private void setButtonState(int id, boolean enabled) {
		Button btn = (Button) findViewById(id);
		if (btn != null) {
			btn.setVisibility(enabled ? View.VISIBLE : View.GONE);
			btn.setEnabled(enabled);
		}
	}

	private void setButtonText(int id, int resourceId) {
		Button btn = (Button) findViewById(id);
		if (btn != null) {
			btn.setText(resourceId);
		}
	}
	
	private void initUtterances() {
		IXTransaction transaction = CaptureController.getInstance().getTransaction();
		// Without a transaction utteranceCount stays 0, so resetRecordingState takes its finished
		// branch and hides the button.
		if (transaction != null) {
			utterances = transaction.getUtteranceList();

			utteranceCount = utterances.length;
		}
		progressView = (TextView) findViewById(R.id.progress);
		utteranceView = (TextView) findViewById(R.id.utterance);
		voiceSamples = new byte[utteranceCount][];
	}
	
	/**
	 * Passing true starts over from the first phrase with empty samples; this is used after a
	 * failed submission.
	 */
	private void resetRecordingState(boolean allSamples) {
		if (allSamples) {
			currentIndex = 0;			
			showCurrentUtterance();
			voiceSamples = new byte[utteranceCount][];
			setButtonText(R.id.record, R.string.voice_record_start);
			setButtonState(R.id.record, true);
		} else if (currentIndex >= utteranceCount) {
			setButtonState(R.id.record, false);
			utteranceView.setText(R.string.please_wait);
		} else {
			showCurrentUtterance();
			if (voiceSamples == null) {
				voiceSamples = new byte[utteranceCount][];
			}
			setButtonText(R.id.record, R.string.voice_record_start);
			setButtonState(R.id.record, true);
		}		
	}
	
	private boolean advanceUtterance() {
		currentIndex++;
		// Returns false once the index passes the last phrase, which tells stopRecording to
		// submit.
		return showCurrentUtterance();
	}

	private boolean showCurrentUtterance() {
		if (currentIndex < utteranceCount) {			
			utteranceView.setText(utterances[currentIndex]); 
			String progressText = this.getResources().
					getString(R.string.voice_progress, Integer.toString(currentIndex + 1), Integer.toString(utteranceCount));
            progressView.setText(progressText);   
            return true;
		}	
		return false;
	}
	
	@Override
	public void transactionFailed(IXTransaction transaction, IXError error) {
		BusyIndicator.setBusy(this, false);
		// resetRecordingState changes views, so it is posted to the UI thread.
		runOnUiThread(new Runnable() {			
			public void run() {
				resetRecordingState(true);
			}
		});
		Dialog.show(this, error.getFriendlyMessage());
	}
		    
    /** Stops the recording on the UI thread once the time limit is reached. */
    class TimeConstraint extends TimerTask {

        public void run() {
        	runOnUiThread(new Runnable() {			
				public void run() {
					stopRecording();
				}
			});        	
        }
    }
					
}
