/*
 * Android Fragment that hosts one ScriptFactor and forwards lifecycle events and callbacks to it.
 * The factor comes from the subclass's onCreateScriptFactor while the fields are initialized, and
 * setScriptFactor can replace it. Every forwarding method does nothing while the factor is null.
 * Once the view exists, the factor's create runs with the host Activity; with no factor, a SCRIPT
 * FAIL event is sent instead. A successful initialize sends a SCRIPT OK event.
 */
package com.qualevik.identityx.sdk.internal.script;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import com.qualevik.identityx.api.script.IXFactor;
import com.qualevik.identityx.api.script.IXFactorLayout;
import com.qualevik.identityx.api.script.IXFactorProperties;
import com.qualevik.identityx.api.script.IXScriptRunner;
import com.qualevik.identityx.sdk.internal.common.Events;
import com.qualevik.identityx.sdk.internal.verifier.ImageVerifier;

public abstract class ScriptFactorFragment extends Fragment {

  /**
   * This initializer runs inside the Fragment constructor, before any subclass field initializers
   * or constructor body, so onCreateScriptFactor must not rely on subclass fields set there.
   */
  private ScriptFactor scriptFactor = onCreateScriptFactor();
  protected abstract ScriptFactor onCreateScriptFactor();

  public ScriptFactor getScriptFactor() {
    return this.scriptFactor;
  }

  protected void setScriptFactor(ScriptFactor scriptFactor) {
    this.scriptFactor = scriptFactor;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    if (scriptFactor != null) {
      // create is deferred to onViewCreated, so it runs after the fragment's view has been built
      // and while getActivity is attached.
      this.scriptFactor.create(getActivity());
    } else {
      Events.send(getActivity(), Events.Action.SCRIPT, Events.State.FAIL);
    }
  }

  @Override
  public void onDetach() {
    if (scriptFactor != null) {
      // The factor is stopped before super.onDetach clears the activity link.
      scriptFactor.stop();
    }
    super.onDetach();
  }

  @Override
  public void onResume() {
    super.onResume();
    if (scriptFactor != null) {
      this.scriptFactor.resume();
    }
  }

  @Override
  public void onPause() {
    if (scriptFactor != null) {
      // The factor pauses before the framework's onPause, mirroring onResume, where it resumes
      // after the framework.
      this.scriptFactor.pause();
    }
    super.onPause();
  }

  public void setVerifier(ImageVerifier verifier) {
    if (scriptFactor != null) {
      this.scriptFactor.setVerifier(verifier);
    }
  }

  public boolean initialize(IXScriptRunner iRunner, IXFactor iFactor, IXFactorProperties iProperties, byte[] elementData) {

    // The result stays false when no factor is set, so a caller sees a missing factor the same way
    // as a failed initialize, and no event is sent in either case.
    boolean success = false;

    if (scriptFactor != null) {
      success = scriptFactor.initialize(iRunner, iFactor, iProperties, elementData);
      if (success) {
        Events.send(getActivity(), Events.Action.SCRIPT, Events.State.OK);
      }
    }

    return success;
  }

  public void updateLayout(IXFactorLayout iLayout) {
    if (scriptFactor != null) {
      scriptFactor.updateLayout(iLayout);
    }
  }

  public void silenceDetected() {
    if (scriptFactor != null) {
      scriptFactor.silenceDetected();
    }
  }

  public void speechDetected(int threshold, int rms) {
    if (scriptFactor != null) {
      scriptFactor.speechDetected(threshold, rms);
    }
  }

  public void speechResultAvailable() {
    if (scriptFactor != null) {
      scriptFactor.speechResultAvailable();
    }
  }
}
