/*
 * Default script callbacks: start and completion do nothing, capture hands the factor to the
 * handler given at construction, submit passes it to the transaction, and null factors or
 * transactions are skipped.
 */
package com.qualevik.identityx.api.script;

import com.qualevik.identityx.api.IXTransaction;

public class IXDefaultScriptHandler {

	private IXFactorHandler handler;
	
	public IXDefaultScriptHandler(IXFactorHandler handler) {
		this.handler = handler;
	}
	
	public void scriptStarted(IXScript script) {}
	public void scriptCompleted(IXScript script, boolean success) {}
	
	public void scriptCaptureFactor(IXScript script, IXFactor factor) {
		if (factor != null)
			factor.capture(handler);
	}
	
	public void scriptSubmitFactor(IXTransaction transaction, IXFactor factor) {
		if (transaction != null)
			transaction.submit(factor);
	}
	
	/**
	 * Exact, case-sensitive match against a fixed name list; a null name gives false, while a null
	 * factor throws on getName().
	 */
	public boolean isSupported(IXFactor factor) {
		
		String name = factor.getName();
		
		if ("image".equals(name) ||
			"audio".equals(name) ||
			"voice".equals(name) ||
			"audio-video".equals(name) ||
			"video".equals(name) ||
			"face-password".equals(name) ||
			"voice-face".equals(name) ||
			"number".equals(name) ||
			"text".equals(name) ||
			"location".equals(name) ||
			"text-prompted".equals(name) ||
			"fingerprint".equals(name))
		{
			return true;
		}
		
		return false;
	}
}
