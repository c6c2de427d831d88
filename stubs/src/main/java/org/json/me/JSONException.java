/*
 * Stand-in for org.json.me (the JSON library of Java ME), which no package registry serves.
 * A thin layer that hands on to the platform's org.json.
 */
package org.json.me;

public class JSONException extends Exception {

    public JSONException(String message) {
        super(message);
    }

    JSONException(org.json.JSONException e) {
        super(e.getMessage(), e);
    }
}
