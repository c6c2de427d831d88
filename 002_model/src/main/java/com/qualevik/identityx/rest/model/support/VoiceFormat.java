package com.qualevik.identityx.rest.model.support;

/**
 * Audio formats for voice data, written and read as their constant names.
 */
public enum VoiceFormat {

    WAV,
    AIFF,
    WAVPACK,
    AMR,
    OGG,
    OTHER;

    public String value() {
        return name();
    }

    /**
     * valueOf is case sensitive; unknown names throw IllegalArgumentException and null throws
     * NullPointerException.
     */
    public static VoiceFormat fromValue(String v) {
        return valueOf(v);
    }

}
