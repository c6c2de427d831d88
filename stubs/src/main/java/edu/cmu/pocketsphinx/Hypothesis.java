/*
 * Stand-in for the pocketsphinx speech recogniser's Java binding (edu.cmu.pocketsphinx), a native
 * library that no package registry serves. A recognised text; the stand-in Decoder makes none.
 */
package edu.cmu.pocketsphinx;

public class Hypothesis {

    public String getHypstr() {
        return null;
    }
}
