/*
 * Stand-in for org.json.me (the JSON library of Java ME), which no package registry serves.
 * A thin layer that hands on to the platform's org.json; keys() gives an Enumeration.
 */
package org.json.me;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * Holds an Android org.json.JSONObject and rethrows each org.json.JSONException as this package's
 * JSONException with the same message and cause; unlike the Java ME class, it offers only readers
 * and no put methods.
 */
public class JSONObject {

    private final org.json.JSONObject json;

    JSONObject(org.json.JSONObject json) {
        this.json = json;
    }

    public JSONObject(String source) throws JSONException {
        try {
            json = new org.json.JSONObject(source);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public Enumeration keys() {
        Vector keys = new Vector();
        for (Iterator i = json.keys(); i.hasNext();) {
            keys.addElement(i.next());
        }
        return keys.elements();
    }

    public String getString(String key) throws JSONException {
        try {
            return json.getString(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public JSONObject getJSONObject(String key) throws JSONException {
        try {
            return new JSONObject(json.getJSONObject(key));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public JSONArray getJSONArray(String key) throws JSONException {
        try {
            return new JSONArray(json.getJSONArray(key));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public JSONObject optJSONObject(String key) {
        org.json.JSONObject o = json.optJSONObject(key);
        return o == null ? null : new JSONObject(o);
    }

    public JSONArray optJSONArray(String key) {
        org.json.JSONArray a = json.optJSONArray(key);
        return a == null ? null : new JSONArray(a);
    }

    public String optString(String key) {
        return json.optString(key);
    }

    public boolean optBoolean(String key) {
        return json.optBoolean(key);
    }

    public boolean optBoolean(String key, boolean defaultValue) {
        return json.optBoolean(key, defaultValue);
    }

    public int optInt(String key) {
        return json.optInt(key);
    }

    public String toString() {
        return json.toString();
    }
}
