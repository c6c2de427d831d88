/*
 * Callbacks an ImageVerifier fires for face detection, eye blinks, verification results and
 * enrollment.
 */
package com.qualevik.identityx.sdk.internal.verifier;

public interface ImageVerifierListener {

  void onFaceDetection(boolean result);
  void onEyeBlink(float score);

  void onFaceVerification(boolean result, float score, byte[] image);
  void onEnroll(boolean result);
}
