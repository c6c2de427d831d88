/*
 * Stand-in for the entry point of the app maker's face SDK (a face engine that no package serves).
 * It hands out FaceEngine stand-ins that judge frames by a simple measure over their pixels.
 */
package com.qualevik.sdk.face;

import android.content.Context;

public class Verifier {

    /** Bit flags for getInstance: compare faces with the enrolled one, and look for blinks. */
    public static final int OPTION_VERIFICATION = 1;
    public static final int OPTION_LIVENESS = 2;

    /** A new engine for NV21 frames of width x height. */
    public static FaceEngine getInstance(Context context, int width, int height, int options) {
        return new FaceEngine(width, height, options);
    }
}
