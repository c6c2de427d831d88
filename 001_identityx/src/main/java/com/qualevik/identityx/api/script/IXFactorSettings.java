/*
 * Base for JSON-backed factor settings: protected readers give empty strings and false when there
 * is no object, and public getters expose algorithm, threshold and method as raw strings for
 * subclasses and callers.
 */
package com.qualevik.identityx.api.script;

import org.json.me.JSONObject;

public class IXFactorSettings {
	
	private JSONObject json;
	
	IXFactorSettings(JSONObject json) {
		this.json = json;
	}
	

	protected String getString(String key) {
				
		if (json != null)
			return json.optString(key);
		
		return "";
	}
	
	protected boolean getBoolean(String key) {
		if (json != null) {
			return json.optBoolean(key);
		}
		
		return false;
	}
	
	public String getAlgorithm() {
		return getString("algorithm");
	}
	
	public String getThreshold() {
		return getString("threshold");
	}
	
	public String getMethod() {
		return getString("method");
	}
}
