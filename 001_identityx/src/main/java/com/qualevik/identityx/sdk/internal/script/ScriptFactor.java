/*
 * Contract for a script step hosted by ScriptFactorFragment. It is created with the host Activity
 * and then follows resume, pause and stop. initialize reports whether setup succeeded, and the
 * audio callbacks report silence, speech level and recognition results.
 */
package com.qualevik.identityx.sdk.internal.script;

import android.app.Activity;

import com.qualevik.identityx.api.script.IXFactor;
import com.qualevik.identityx.api.script.IXFactorLayout;
import com.qualevik.identityx.api.script.IXFactorProperties;
import com.qualevik.identityx.api.script.IXScriptRunner;
import com.qualevik.identityx.sdk.internal.verifier.ImageVerifier;

public interface ScriptFactor {

  void create(Activity context);
  void resume();
  void pause();
  void stop();
  boolean initialize(IXScriptRunner iRunner, IXFactor iFactor, IXFactorProperties iProperties, byte[] elementData);
  void updateLayout(IXFactorLayout iLayout);
  void setVerifier(ImageVerifier verifier);

  void silenceDetected();
  void speechDetected(int threshold, int rms);
  void speechResultAvailable();
}
