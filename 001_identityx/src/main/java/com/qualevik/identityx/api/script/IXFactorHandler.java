package com.qualevik.identityx.api.script;

import com.qualevik.identityx.api.IXError;

/**
 * Callbacks for a factor capture. captureSpeechDetected has two forms, one taking the layout and
 * current speech and one taking average noise and signal levels.
 */
public interface IXFactorHandler {
	public abstract void capturePrepare(IXFactor factor, IXFactorProperties properties, byte[] data);
	public abstract void captureLayoutChanged(IXFactor factor, IXFactorLayout layout, int currentStep, int maxSteps);
	public abstract void captureFinished(IXFactor factor, boolean success);
	public abstract void captureSpeechDetected(IXFactor factor, IXFactorLayout layout, IXFactor.Speech currentSpeech);
	public abstract void captureSpeechDetected(IXFactor factor, int averageNoiseLevel, int averageSignalLevel);
	public abstract void captureSpeechSilenceDetected(IXFactor factor);
	public abstract void captureSpeechResultAvailable(IXFactor factor);
	public abstract void captureFailed(IXFactor factor, IXError error);
}
