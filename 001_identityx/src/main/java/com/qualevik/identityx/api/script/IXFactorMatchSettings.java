/*
 * Match settings read from JSON: a data id key, a send-results-only flag, and a challenge
 * base64-decoded afresh on each call.
 */
package com.qualevik.identityx.api.script;

import com.qualevik.identityx.api.platform.Base64;

import org.json.me.JSONObject;

public class IXFactorMatchSettings extends IXFactorSettings {
	
	IXFactorMatchSettings(JSONObject json) {
		super(json);
	}

	public String getDataKey() {
		return getString("dataId");
	}
	
	public boolean isSendResultOnly() {
		return getBoolean("send-match-results-only");
	}
	
	public byte[] getChallenge() {
		String challenge = getString("challenge");
		return Base64.decode(challenge);
	}
}
