/*
 * ImageVerifier backed by the face engine from Verifier.getInstance, configured for both
 * verification and liveness. start builds the engine and applies 0.5 thresholds plus any overrides
 * from the script properties. It also registers a listener that turns engine results into
 * ImageVerifierListener callbacks. Frames arrive through process, which clears enrolled and
 * verifies, or through verify, which enrolls the stored enroll image before verifying. The
 * listener keeps recent face frames with their liveness scores for getBestLivenessImage, and stop
 * resets enrolled, those frames and the blink flag.
 */
package com.qualevik.identityx.sdk.internal.verifier;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;

import com.qualevik.identityx.api.script.IXFactorLivenessSettings;
import com.qualevik.identityx.api.script.IXFactorMatchSettings;
import com.qualevik.identityx.api.script.IXFactorProperties;
import com.qualevik.identityx.sdk.internal.common.CameraPreview;
import com.qualevik.sdk.face.FaceEngine;
import com.qualevik.sdk.face.FaceEngineListener;
import com.qualevik.sdk.face.ImageInfo;
import com.qualevik.sdk.face.Verifier;

import java.util.Vector;

public class FaceLEVerifier implements ImageVerifier {

  private final String LOG_TAG = "FACEKIT";
  /**
   * addFrame drops the oldest frame only when the list already holds more than this count, so the
   * list tops out at six entries. At size 5 it adds to reach 6; at size 6 it removes one and adds
   * one.
   */
  private final int MAX_FRAMES = 5;

  private Context context = null;
  private FaceEngine engine = null;
  /**
   * This flag starts true so the first start can run. start returns early while it is false, and
   * stop sets it back.
   */
  private boolean stopped = true;

  private byte[] currentImage = null;

  private boolean enrolled = false;
  private byte[] enrollImage = null;

  private int previewWidth;
  private int previewHeight;

  /**
   * Holds the engine's blink flag from the previous result, so onEyeBlink fires only on a change
   * from false to true.
   */
  private boolean blinkDetected = false;

  class LivenessFrame {
    float score;
    byte[] image;

    public LivenessFrame(float score, byte[] image) {
      this.score = score;
      this.image = image;
    }
  }

  private Vector<LivenessFrame> livenessFrames = new Vector<>();

  public FaceLEVerifier(Context context) {
    this.context = context;
  }

  @Override
  public boolean isEnrolled() {
    return enrolled;
  }

  @Override
  public void setEnrollImage(byte[] image) {
    this.enrollImage = image;
  }

  @Override
  public boolean hasEnrollImage() {
    return enrollImage != null;
  }

  @Override
  public byte[] getBestLivenessImage() {
    // The search starts at 1.0, so only frames scoring below 1.0 qualify, and with none of them
    // (or an empty list) the result is null. Ties keep the earlier frame: with scores 0.8, 0.4,
    // 0.4, the first 0.4 frame is returned.
    Float lowestScore = 1.0f;
    byte[] lowestImage = null;

    for (LivenessFrame frame : livenessFrames) {
      if (frame.score < lowestScore) {
        lowestScore = frame.score;
        lowestImage = frame.image;
      }
    }

    return lowestImage;
  }

  private void addFrame(float score, byte[] image) {
    if (livenessFrames.size() > MAX_FRAMES) {
      livenessFrames.remove(0);
    }

    livenessFrames.add(new LivenessFrame(score, image));
  }

  @Override
  public synchronized void start(CameraPreview cameraPreview, IXFactorProperties iProperties, final ImageVerifierListener listener) {

    // A second start without a stop in between is ignored, which keeps the first engine,
    // thresholds and listener.
    if (!stopped) {
      return;
    }

    previewWidth = cameraPreview.getPreviewWidth();
    previewHeight = cameraPreview.getPreviewHeight();

    engine = Verifier.getInstance(
            context,
            previewWidth,
            previewHeight,
            (Verifier.OPTION_VERIFICATION | Verifier.OPTION_LIVENESS)
    );
    engine.setVerifyThreshold(0.5f);
    engine.setLivenessThreshold(0.5f);

    // Add overrides from script properties.
    if (null != iProperties) {

      // Set up image matching properties if present.
      IXFactorMatchSettings imageMatchSettings = iProperties.getImageMatchSettings();
      if (null != imageMatchSettings) {
        // The match threshold is overridden only when send-result-only is set and the threshold is
        // non-empty. Unlike the liveness threshold, a non-numeric value here throws
        // NumberFormatException out of start.
        if (true == imageMatchSettings.isSendResultOnly() &&
                (!"".equals(imageMatchSettings.getThreshold()))) {
          engine.setVerifyThreshold(Float.valueOf(imageMatchSettings.getThreshold()));
        }
      }

      // Set up image liveness properties if present.
      // Only the first list item is used.
      Vector livenessSettings = iProperties.getImageLivenessSettings();
      if (!livenessSettings.isEmpty()) {
        IXFactorLivenessSettings livenessSetting = (IXFactorLivenessSettings)livenessSettings.firstElement();
        if (livenessSetting != null) {
          Log.d(LOG_TAG, "Face blink: Method = " + livenessSetting.getMethod() +
                  " Algorithm = " + livenessSetting.getAlgorithm() +
                  " Threshold = " + livenessSetting.getThreshold());

          // Set threshold.
          try {
            engine.setLivenessThreshold(Float.valueOf(livenessSetting.getThreshold()));
          } catch (NumberFormatException e) {
            // An empty or non-numeric threshold keeps the default.
          }
        }
      }
    }

    engine.setListener(new FaceEngineListener() {

      @Override
      public void onImageVerify(final ImageInfo info) {

        boolean wasBlinkDetected = blinkDetected;
        blinkDetected = info.isBlinkDetected();

        Rect face = info.getFacePosition();
        final float blinkScore = info.getLivenessScore();
        boolean faceDetected = !face.isEmpty();

        if (faceDetected) {
          // The score is paired with currentImage, which is the frame most recently passed to
          // process or verify.
          addFrame(blinkScore,currentImage);
        }

        if (!wasBlinkDetected && blinkDetected) {
          listener.onEyeBlink(blinkScore);
        }

        // Verification results are reported only after onImageEnroll(true) and while an enroll
        // image is held.
        if (enrolled && hasEnrollImage()) {
          listener.onFaceVerification(info.isVerified(), info.getVerifyScore(), currentImage);
        }

        listener.onFaceDetection(faceDetected);
      }

      @Override
      public void onImageEnroll(boolean result) {
        // enrolled is set only here, from the engine's enroll result. process and stop clear it.
        enrolled = result;
        listener.onEnroll(enrolled);
      }
    });

    stopped = false;
  }

  @Override
  public void process(byte[] image) {

    if (image == null) {
      return;
    }
    currentImage = image;

    if (engine != null) {
      // Clearing enrolled here makes the next verify enroll the stored image again before it
      // verifies.
      enrolled = false;
      if (!stopped) {
        engine.verifyImage(image);
      }
    }
  }

  @Override
  public void verify(byte[] image) {

    if (image == null) {
      return;
    }
    currentImage = image;

    if (engine != null) {
      if (!stopped) {
        // With an enroll image, the first verify enrolls it and does not check the frame. Once the
        // engine reports onImageEnroll(true), later calls verify the frame. If enrollment fails,
        // each call retries it.
        if (!enrolled && hasEnrollImage()) {
          engine.enrollImage(enrollImage, true);
        } else {
          engine.verifyImage(image);
        }
      }
    }
  }

  @Override
  public synchronized void stop() {
    // Calling stop before start does nothing. Stopping also clears enrolled, the kept liveness
    // frames and the blink flag, so the next session enrolls again and starts with no frames.
    if (engine != null) {
      engine.stop();
      stopped = true;
      enrolled = false;
      livenessFrames.clear();
      blinkDetected = false;
    }
  }
}
