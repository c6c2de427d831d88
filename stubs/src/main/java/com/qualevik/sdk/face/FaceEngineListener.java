/*
 * Stand-in for the listener of the app maker's face SDK (a face engine that no package serves).
 * FaceEngine calls it on the UI thread.
 */
package com.qualevik.sdk.face;

public interface FaceEngineListener {

    void onImageVerify(ImageInfo info);

    void onImageEnroll(boolean result);
}
