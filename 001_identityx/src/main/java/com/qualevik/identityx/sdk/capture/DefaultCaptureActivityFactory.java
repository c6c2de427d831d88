package com.qualevik.identityx.sdk.capture;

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
        // Codes must agree with CaptureController, which uses 5 as the final commit screen.
        // Unmapped codes, including 9, return null, and the controller then launches nothing.
        switch (action) {
            case 8 :
                return UserIdCaptureActivity.class;

            case 0 :
                return PinCaptureActivity.class;

            case 1 :
                return DuressPinCaptureActivity.class;

            case 4 :
                return VoiceCaptureActivity.class;

            case 2 :
                return FaceCaptureActivity.class;

            case 5 :
                return CommitCaptureActivity.class;

            case 14 :
                return ScriptOptionsActivity.class;

            case 7 :
                return SponsorCaptureActivity.class;

            default :
                return null;
        }
    }

    @Override
    public ScriptFactorFragment getScriptFragment(String type) {
        // type must not be null, because equals is called on it. Matching is exact and
        // case-sensitive, and unknown types return null.
        if ( type.equals("face-password") ) {
            return new FaceKnowledgeScriptFragment();
        } else if ( type.equals("voice-face") ) {
            return new FaceVoiceScriptFragment();
        } else if ( type.equals("voice") ) {
            return new VoiceScriptFragment();
        } else if ( type.equals("image") ) {
        	// "image" maps to the face fragment.
        	return new FaceScriptFragment();
        } else if ( type.equals("text") ) {
                return new KnowledgeScriptFragment();
        } else if ( type.equals("fingerprint") ) {
            return new FingerprintScriptFragment();
        } else if ( type.equals("text-prompted") ) {
            return new TextPromptScriptFragment();
        }
        return null;
    }
}
