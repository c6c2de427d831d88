package com.qualevik.identityx.sdk.capture;

import com.qualevik.identityx.sdk.internal.script.ScriptFactorFragment;

/**
 * Used internally by the SDK to manage which capture screens/activities 
 * are launched for a given transaction.
 */
public interface CaptureActivityFactory {
    /**
     * @param action the action code
     * @return the relevant screen class to launch
     */
    Class<?> getActivity(int action);
    
    /**
     * @param type the factor type (e.g. "image")
     * @return the relevant script fragment
     */
    ScriptFactorFragment getScriptFragment(String type);
}
