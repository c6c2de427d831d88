/*
 * Stand-in for the per-frame result of the app maker's face SDK (a face engine that no package
 * serves), as FaceEngine's stand-in measures it.
 */
package com.qualevik.sdk.face;

import android.graphics.Rect;

public class ImageInfo {

    private final Rect facePosition;
    private final boolean blinkDetected;
    private final float livenessScore;
    private final boolean verified;
    private final float verifyScore;

    ImageInfo(Rect facePosition, boolean blinkDetected, float livenessScore, boolean verified, float verifyScore) {
        this.facePosition = facePosition;
        this.blinkDetected = blinkDetected;
        this.livenessScore = livenessScore;
        this.verified = verified;
        this.verifyScore = verifyScore;
    }

    /** Never null; an empty Rect means no face was found. */
    public Rect getFacePosition() {
        return facePosition;
    }

    public boolean isBlinkDetected() {
        return blinkDetected;
    }

    /** 0..1: how much the eye band changed since the last frame. */
    public float getLivenessScore() {
        return livenessScore;
    }

    public boolean isVerified() {
        return verified;
    }

    /** 0..1: how closely the frame matches the enrolled one. */
    public float getVerifyScore() {
        return verifyScore;
    }
}
