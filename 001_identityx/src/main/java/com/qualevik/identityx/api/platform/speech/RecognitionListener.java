/*
 * Callbacks the Recognizer worker thread makes, from its own thread, to report listening progress:
 * noise calibration done, timeout, speech levels, changed hypotheses, errors, and the recorded
 * audio at shutdown.
 */
package com.qualevik.identityx.api.platform.speech;

import java.io.InputStream;

public interface RecognitionListener {
	public abstract void onRecognizerStartListening();
	public abstract void onRecognizerTimedOut();
	public abstract void onRecognizerSpeechDetected(int noiseLevel, int signalLevel);
	public abstract void onRecognizerPartialResults(String hyp, long utteranceStartTime, long utteranceLength);
	public abstract void onRecognizerResults(String hyp);
	public abstract void onRecognizerError(int errCode);
	public abstract void onRecognizerDone(InputStream audioStream);
}
