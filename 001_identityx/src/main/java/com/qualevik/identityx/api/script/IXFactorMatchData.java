/*
 * Looks up a named child object and base64-decodes its value string; gives null when there is no
 * JSON or no such child.
 */
package com.qualevik.identityx.api.script;

import com.qualevik.identityx.api.platform.Base64;

import org.json.me.JSONObject;

public class IXFactorMatchData {
	
	private JSONObject json;
	
	IXFactorMatchData(JSONObject json) {
		this.json = json;
	}
	
	public byte[] getRaw(String key) {
		
		if (json != null) {
			JSONObject obj = json.optJSONObject(key);
			if (obj != null) {
				String base64 = obj.optString("value");
				return Base64.decode(base64);
			}
		}

		return null;
	}
}
