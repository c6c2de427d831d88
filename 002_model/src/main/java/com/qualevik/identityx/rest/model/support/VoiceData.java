/*
 * Holds one voice sample: its audio format, an utterance string, a sensitive data holder and a
 * background model name, each with a plain getter and setter.
 */
package com.qualevik.identityx.rest.model.support;

public class VoiceData {

    /**
     * Protected, unlike backgroundModelName, so subclasses and classes in this package can reach
     * these fields without the getters.
     */
    protected VoiceFormat format;
    protected String utterance;
    protected DataHolder sensitiveData;
    private String backgroundModelName;

    public VoiceFormat getFormat() {
        return this.format;
    }

    public void setFormat(VoiceFormat value) {
        this.format = value;
    }

    public String getUtterance() {
        return this.utterance;
    }

    public void setUtterance(String value) {
        this.utterance = value;
    }

    public DataHolder getSensitiveData() {
        return this.sensitiveData;
    }

    public void setSensitiveData(DataHolder value) {
        this.sensitiveData = value;
    }

    public String getBackgroundModelName() {
        return this.backgroundModelName;
    }

    public void setBackgroundModelName(String backgroundModelName) {
        this.backgroundModelName = backgroundModelName;
    }
}
