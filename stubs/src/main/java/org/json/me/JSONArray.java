/*
 * Stand-in for org.json.me (the JSON library of Java ME), which no package registry serves.
 * A thin layer that hands on to the platform's org.json.
 */
package org.json.me;

public class JSONArray {

    private final org.json.JSONArray json;

    JSONArray(org.json.JSONArray json) {
        this.json = json;
    }

    public int length() {
        return json.length();
    }

    public JSONObject getJSONObject(int index) throws JSONException {
        try {
            return new JSONObject(json.getJSONObject(index));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public JSONObject optJSONObject(int index) {
        org.json.JSONObject o = json.optJSONObject(index);
        return o == null ? null : new JSONObject(o);
    }

    public String optString(int index) {
        return json.optString(index);
    }

    public String toString() {
        return json.toString();
    }
}
