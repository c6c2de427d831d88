/*
 * Mutable flags that record the progress of a script run. Face and blink detection can be set
 * either way, while the accepted and voice-only flags only latch to true and have no reset. Only
 * the two blink setters are synchronized.
 */
package com.qualevik.identityx.sdk.internal.script;

public class ScriptState {

    private boolean faceDetected = false;
    private boolean blinkDetected = false;
    private boolean faceAccepted = false;
    private boolean voiceAccepted = false;
    private boolean passwordAccepted = false;
    private boolean voiceOnly = false;
    /**
     * Holds the score from the last call to the two-argument setBlinkDetected. It starts at 0, so
     * a first call of (true, 0) counts as a repeat and leaves blinkDetected false.
     */
    private float blinkScore = 0;

    public ScriptState() {
    }

    public boolean isFaceDetected() {
        return faceDetected;
    }

    public boolean isBlinkDetected() {
        return blinkDetected;
    }

    public void setFaceDetected(boolean faceDetected) {
        this.faceDetected = faceDetected;
    }

    public synchronized void setBlinkDetected(boolean blinkDetected) {
        this.blinkDetected = blinkDetected;
    }

    public synchronized void setBlinkDetected(boolean blinkDetected, float score) {
        // A blink counts only when its score differs from the previous one. For example, (true,
        // 0.3) followed by (true, 0.3) sets true and then false. The score is stored in every
        // case.
        if (blinkDetected == true && blinkScore == score) {
            this.blinkDetected = false;
        } else {
            this.blinkDetected = blinkDetected;
        }
        blinkScore = score;
    }

    public void faceAccepted() {
        this.faceAccepted = true;
    }

    public boolean isFaceAccepted() {
        return faceAccepted;
    }

    public void voiceAccepted() {
        this.voiceAccepted = true;
    }

    public boolean isVoiceAccepted() {
        return voiceAccepted;
    }

    public void voiceOnly() {
        this.voiceOnly = true;
    }

    public boolean isVoiceOnly() {
        return voiceOnly;
    }

    public void passwordAccepted() {
        this.passwordAccepted = true;
    }

    public boolean isPasswordAccepted() {
        return passwordAccepted;
    }
}
