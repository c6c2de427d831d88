/*
 * Stand-in for the pocketsphinx speech recogniser's Java binding (edu.cmu.pocketsphinx), a native
 * library that no package registry serves. Plain Java with the members the app calls; it loads
 * no native code and recognises nothing, so the settings are not kept.
 */
package edu.cmu.pocketsphinx;

public class Config {

    public Config() {
    }

    public void setString(String key, String value) {
    }

    public void setFloat(String key, float value) {
    }

    public void setInt(String key, int value) {
    }

    public void setBoolean(String key, boolean value) {
    }
}
