/*
 * Reads capture properties from a factor's JSON: PIN length limits, audio sample rate and
 * encodings, video streaming, and match and liveness settings wrapped in their settings classes.
 * Each getter reads the JSON on every call and falls back to a default when the object or a
 * section is missing.
 */
package com.qualevik.identityx.api.script;

import java.util.Iterator;
import java.util.Vector;

import org.json.me.JSONArray;
import org.json.me.JSONObject;

public class IXFactorProperties {
	private JSONObject json;

	public IXFactorProperties(JSONObject json) {
		this.json = json;
	}

	public String toString() {
		
		if (json != null)
			return json.toString();
		
		return "";
	}

	/**
	 * optInt gives 0 for a missing key, the same as having no JSON object.
	 */
	public int getMinPinLength() {
		
		if (json != null)
			return json.optInt("pin-min");
		
		return 0;
	}

	public int getMaxPinLength() {
		
		if (json != null)
			return json.optInt("pin-max");
		
		return 0;
	}
	
	/**
	 * 8000 is kept only when there is no audio object; an audio object without sample-rate gives
	 * optInt's 0.
	 */
	public int getAudioSampleRate() {
		int sampleRate = 8000;
		
		if (json != null) {
			JSONObject obj = json.optJSONObject("audio");
			if (obj != null)
				sampleRate = obj.optInt("sample-rate");
		}
		
		return sampleRate;
	}
	
	/**
	 * Returns null when there is no audio object, or when it has no encoding array.
	 */
	public String[] getAudioEncodings() {
		String[] encodings = null;
		
		if (json != null) {
			JSONObject obj = json.optJSONObject("audio");
			if (obj != null) {
				JSONArray array = obj.optJSONArray("encoding");
				if (array != null) {
					// One slot per array entry; optString turns a non-string entry into its text
					// rather than skipping it.
					encodings = new String[array.length()];
					for(int i = 0; i < encodings.length; i++)
						encodings[i] = array.optString(i);
				}
			}
		}
		
		return encodings;
	}
	
	public boolean isStreaming() {
		
		if (json != null) {
			JSONObject obj = json.optJSONObject("video");
			if (obj != null) {
				return obj.optBoolean("stream");
			}
		}
		
		return false;
	}
	
	
	/**
	 * Non-object entries are skipped, so the vector holds only IXFactorLivenessSettings; it is
	 * empty when the section or its liveness array is missing.
	 */
	private Vector loadLivenessSettings(String tag) {
		Vector v = new Vector();
		
		if (json != null) {
			JSONObject obj = json.optJSONObject(tag);
			if (obj != null) {
				JSONArray array = obj.optJSONArray("liveness");
				if (array != null) {
					for(int i = 0; i < array.length(); i++) {
						JSONObject liveness = array.optJSONObject(i);
						if (liveness == null)
							continue;
						
						IXFactorLivenessSettings settings = new IXFactorLivenessSettings(liveness);
						v.addElement(settings);
					}
				}
			}
		}
		
		return v;
	}
	
	public Vector getImageLivenessSettings() {
		return loadLivenessSettings("image");
	}
	
	/**
	 * Reads the top-level match object, whereas getImageMatchSettings reads the one nested under
	 * image.
	 */
	public IXFactorMatchSettings getMatchSettings() {
		
		if (json != null) {	
			JSONObject obj = json.optJSONObject("match");
			if (obj != null) {
				return new IXFactorMatchSettings(obj);
			}
		}
		
		return null;
	}
	
	public IXFactorMatchSettings getImageMatchSettings() {
		
		if (json != null) {	
			JSONObject obj = json.optJSONObject("image");
			if (obj != null) {
				obj = obj.optJSONObject("match");
				if (obj != null) {
					return new IXFactorMatchSettings(obj);
				}
			}
		}
		
		return null;
	}
	
	public Vector getVideoLivenessSettings() {
		return loadLivenessSettings("video");
	}
	
	public Vector getAudioLivenessSettings() {
		return loadLivenessSettings("audio");
	}
	
	/**
	 * Collects the challengeAudio strings of the audio liveness entries in order;
	 * getChallengePhrase reads through optString, so an entry without the key adds an empty string
	 * instead of being skipped.
	 */
	public Vector getChallengePhrases() {
		Vector v = new Vector();
		
		Vector livenessSettings = getAudioLivenessSettings();
		for(Iterator it = livenessSettings.iterator(); it.hasNext();) {
			IXFactorLivenessSettings settings = (IXFactorLivenessSettings)it.next();
			String phrase = settings.getChallengePhrase();
			if (phrase != null)
				v.addElement(phrase);
		}
		
		return v;
	}
}
