package com.qualevik.identityx.api.script;

import java.util.TimerTask;

/**
 * Timer task that reports silence to the factor's handler when one is set.
 */
final class IXFactor$1 extends TimerTask {
    private IXFactor factor;

    IXFactor$1(IXFactor factor) {
        this.factor = factor;
    }

    public final void run() {
    	if(factor.handler != null) {
            factor.handler.captureSpeechSilenceDetected(factor);
    	}
    }
}
