/*
 * Contract for a face verifier fed with camera frames. Callers start it with a preview, properties
 * and a listener, feed frames through process or verify, and then stop it. Enrollment state and a
 * best liveness image can be queried.
 */
package com.qualevik.identityx.sdk.internal.verifier;

import com.qualevik.identityx.api.script.IXFactorProperties;
import com.qualevik.identityx.sdk.internal.common.CameraPreview;

public interface ImageVerifier {

  boolean isEnrolled();
  void setEnrollImage(byte[] image);
  boolean hasEnrollImage();
  byte[] getBestLivenessImage();

  void start(CameraPreview cameraPreview, IXFactorProperties iProperties, ImageVerifierListener listener);
  void process(byte[] image);
  void verify(byte[] image);
  void stop();
}
