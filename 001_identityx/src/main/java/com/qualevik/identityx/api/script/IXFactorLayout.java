/*
 * Read-only view over a layout JSON object and a timeout fixed at construction; every getter reads
 * the JSON on demand and uses a default when there is no object.
 */
package com.qualevik.identityx.api.script;

import java.util.Vector;

import org.json.me.JSONArray;
import org.json.me.JSONObject;

public class IXFactorLayout {
	public static final String TRANSITION_NONE = "none";
	public static final String TRANSITION_FLIP = "flip";
	public static final String TRANSITION_FADE = "fade";
	
	public static final String TYPE_KEYPAD = "keypad";
	public static final String TYPE_COLLECTION = "collection";
	public static final String TYPE_QA = "qa";
	public static final String TYPE_CREDENTIALS = "credentials";
	public static final String TYPE_KNOWLEDGE = "text-input";
	
	private JSONObject json;
	private long timeout;
	
	IXFactorLayout(JSONObject json, long timeout) {
		this.json = json;
		this.timeout = timeout;
	}
	
	/**
	 * Null only when there is no JSON object; with one, optString supplies an empty string for a
	 * missing key.
	 */
	private String getValue(String name) {
		
		if (json != null)
			return json.optString(name);
		
		return null;
	}
	
	public boolean useASR() {
		
		if (json != null) {
			return json.optBoolean("asr");
		}
		
		return false;
	}

	public String getType() {
		return getValue("type");
	}
	
	public String getTitle() {
		return getValue("title");
	}
	
	/**
	 * TRANSITION_NONE is returned only when getValue gives null, that is when there is no JSON
	 * object; a missing key with an object gives an empty string.
	 */
	public String getTransition() {
		String value = getValue("transition");
		if (value != null)
			return value;
		
		return TRANSITION_NONE;
	}
	
	/**
	 * Compared in the constant-first order so a null type gives false instead of throwing.
	 */
	public boolean isKeypad() {
		return (TYPE_KEYPAD.equals(getType()));
	}
	
	public long getTimeout() {
		return timeout; 
	}
	
	/**
	 * Builds a new vector on each call; missing JSON or items array gives an empty one. A
	 * non-object entry still adds an item, wrapping null, whose getters return empty strings.
	 */
	public Vector getItems() {
		Vector v = new Vector();
		
		if (json == null)
			return v;
		
		JSONArray array = json.optJSONArray("items");
		if (array == null)
			return v;
		
		for(int i = 0; i < array.length(); i++) {
			JSONObject obj = array.optJSONObject(i);
			IXFactorLayoutItem item = new IXFactorLayoutItem(obj);
			v.addElement(item);
		}
		
		return v;
	}
}
