/*
 * Wraps one layout item's JSON object; string getters fall back to an empty string, isSecure to
 * false, and the label doubles as toString() for display.
 */
package com.qualevik.identityx.api.script;

import org.json.me.JSONObject;

public class IXFactorLayoutItem {
	
	private JSONObject json;
	
	IXFactorLayoutItem(JSONObject json) {
		this.json = json;
	}
	
	private String getValue(String name) {
		
		if (json != null)
			return json.optString(name);
		
		return "";
	}
	
	public String getKey() {
		return getValue("key");
	}
	
	public String getLabel() {
		return getValue("label");
	}
	
	public String getId() {
		return getValue("id");
	}
	
	public boolean isSecure() {
		
		if (json != null) {
			return json.optBoolean("secure",false);
		}
		
		return false;
	}
	
	public String toString() {
		return getLabel();
	}
	
	/**
	 * Case-insensitive, so "Number" or "NUMBER" also count.
	 */
	public boolean isFormatNumber() {
		return "number".equalsIgnoreCase(getValue("format"));
	}
}
