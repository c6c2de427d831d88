/*
 * Settings for one liveness entry: adds the challengeAudio string and tests the inherited method
 * against MAD or BLINK ignoring case; a missing method matches neither.
 */
package com.qualevik.identityx.api.script;

import org.json.me.JSONObject;

public class IXFactorLivenessSettings extends IXFactorSettings {
	public static final String METHOD_MAD = "MAD";
	public static final String METHOD_BLINK = "BLINK";
	
	IXFactorLivenessSettings(JSONObject json) {
		super(json);
	}

	public String getChallengePhrase() {
		return getString("challengeAudio");
	}
	
	public boolean isMAD() {
		return METHOD_MAD.equalsIgnoreCase(getMethod());
	}
	
	public boolean isBlink() {
		return METHOD_BLINK.equalsIgnoreCase(getMethod());
	}
}
