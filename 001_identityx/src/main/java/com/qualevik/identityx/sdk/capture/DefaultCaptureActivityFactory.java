/*
 * Maps transaction action codes to capture screen classes, and script factor type strings to new
 * fragment instances. CaptureController uses this factory unless another is set. It asks
 * getActivity for the first screen in start() and for each following screen in next(). When the
 * action list runs out, it falls back to the commit screen.
 */
package com.qualevik.identityx.sdk.capture;

import com.qualevik.identityx.api.IXTransaction;
import com.qualevik.identityx.sdk.capture.advanced.FaceKnowledgeScriptFragment;
import com.qualevik.identityx.sdk.capture.advanced.FaceScriptFragment;
import com.qualevik.identityx.sdk.capture.advanced.FaceVoiceScriptFragment;
import com.qualevik.identityx.sdk.capture.advanced.FingerprintScriptFragment;
import com.qualevik.identityx.sdk.capture.advanced.KnowledgeScriptFragment;
import com.qualevik.identityx.sdk.capture.advanced.ScriptOptionsActivity;
import com.qualevik.identityx.sdk.capture.advanced.TextPromptScriptFragment;
import com.qualevik.identityx.sdk.capture.advanced.VoiceScriptFragment;
import com.qualevik.identityx.sdk.capture.standard.CommitCaptureActivity;
import com.qualevik.identityx.sdk.capture.standard.DuressPinCaptureActivity;
import com.qualevik.identityx.sdk.capture.standard.FaceCaptureActivity;
import com.qualevik.identityx.sdk.capture.standard.PinCaptureActivity;
import com.qualevik.identityx.sdk.capture.standard.SponsorCaptureActivity;
import com.qualevik.identityx.sdk.capture.standard.UserIdCaptureActivity;
import com.qualevik.identityx.sdk.capture.standard.VoiceCaptureActivity;
import com.qualevik.identityx.sdk.internal.script.ScriptFactorFragment;

/**
 * Default factory for the standard capture activities and the script fragments.
 */
public class DefaultCaptureActivityFactory implements CaptureActivityFactory {

    @Override
    public Class<?> getActivity(int action) {
        // Codes must agree with CaptureController, which uses IX_DATA_COMMIT as the final commit
        // screen. Unmapped codes, including IX_DATA_LOCATION, return null, and the controller then
        // launches nothing.
        switch (action) {
            case IXTransaction.IX_DATA_USERID :
                return UserIdCaptureActivity.class;

            case IXTransaction.IX_DATA_PIN :
                return PinCaptureActivity.class;

            case IXTransaction.IX_DATA_DURESS_PIN :
                return DuressPinCaptureActivity.class;

            case IXTransaction.IX_DATA_VOICE :
                return VoiceCaptureActivity.class;

            case IXTransaction.IX_DATA_FACE :
                return FaceCaptureActivity.class;

            // This is returned both when start() finds no actions left and when getNextActivity
            // steps past the last action, so a completed flow ends on this screen.
            case IXTransaction.IX_DATA_COMMIT :
                return CommitCaptureActivity.class;

            case IXTransaction.IX_DATA_SCRIPT :
                return ScriptOptionsActivity.class;

            case IXTransaction.IX_DATA_SPONSOR_CODE :
                return SponsorCaptureActivity.class;

            default :
                return null;
        }
    }

    /**
     * The type is matched exactly and case-sensitively, so "Image" returns null. A null type
     * throws NullPointerException at the first equals. Each call creates a new fragment, so
     * callers never share an instance.
     */
    @Override
    public ScriptFactorFragment getScriptFragment(String type) {
        if ( type.equals("face-password") ) {
            return new FaceKnowledgeScriptFragment();
        } else if ( type.equals("voice-face") ) {
            return new FaceVoiceScriptFragment();
        } else if ( type.equals("voice") ) {
            return new VoiceScriptFragment();
        } else if ( type.equals("image") ) {
        	// The "image" type is served by the face fragment, and "text" below by the knowledge
        	// fragment, so type names and fragment class names do not line up one to one.
        	return new FaceScriptFragment();
        } else if ( type.equals("text") ) {
                return new KnowledgeScriptFragment();
        } else if ( type.equals("fingerprint") ) {
            return new FingerprintScriptFragment();
        } else if ( type.equals("text-prompted") ) {
            return new TextPromptScriptFragment();
        }
        // Any type not listed, including an empty string, falls through to null, which the caller
        // has to check before using the fragment.
        return null;
    }
}
