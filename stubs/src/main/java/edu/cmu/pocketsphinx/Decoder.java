/*
 * Stand-in for the pocketsphinx speech recogniser's Java binding (edu.cmu.pocketsphinx), a native
 * library that no package registry serves. The decoder takes audio and never has a hypothesis:
 * getHyp() returns null.
 */
package edu.cmu.pocketsphinx;

public class Decoder {

    public Decoder(Config config) {
    }

    public void startUtt() {
    }

    public void endUtt() {
    }

    public int processRaw(short[] data, int size, boolean noSearch, boolean fullUtterance) {
        return size;
    }

    public Hypothesis getHyp() {
        return null;
    }
}
