/*
 * Holds one selectable script option: its id, its description and the ordered activity ids that
 * IXScript.getFactors uses to pick and order factors. Activity ids may carry a "_"-joined option
 * id suffix, which getDescription and getActivityNames strip again before using the bare activity
 * name. addActivities and addEnrollOption append to the list in place, so a combined option keeps
 * its own activities first and the added ones after them.
 */
package com.qualevik.identityx.api.script;

import com.qualevik.identityx.api.util.Strings;

import java.util.Enumeration;
import java.util.Vector;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

public class IXScriptOption
{
    private String id;
    private String description;
    /**
     * Null after the no-argument constructor. Otherwise it is filled from the "activities" array
     * and is the same vector that getActivities returns, so callers that edit the returned vector
     * edit this option.
     */
    private Vector activities;
    private IXScript script;
    

    public IXScriptOption() {
    }

    /**
     * The "activities" key is required, because getJSONArray throws JSONException when it is
     * missing, while id and description fall back through optString. script must be non-null
     * whenever that array has entries, because its version is read for each one.
     */
    public IXScriptOption(JSONObject option, IXScript script) throws JSONException {

    	this.script = script;

    	if (option != null) {
            
            id = option.optString("id");
            description = option.optString("description");
            activities = new Vector();            
            
            JSONArray jActivities = option.getJSONArray("activities");
            if (jActivities != null) {
                for (int i = 0; i < jActivities.length(); i++)
                {
                    String activity = jActivities.optString(i);
                    if (activity != null) {
                    	
                    	// For a "3.2" script with option id "o1", the activity "face" is stored as
                    	// "face_o1". An empty id, or one starting with "undefined", keeps the bare
                    	// name.
                    	boolean addCountSuffix = false;
                    	
                    	// Only add suffix for version 3.2 scripts
                    	if (script.getVersion().startsWith("3.2")) {
                    		// Only add suffix if the option has a defined id
                    		if ((id.length() != 0) && (!id.startsWith("undefined"))) {
                    			addCountSuffix = true;
                    		}
                    	}
                    	
                    	if (addCountSuffix) {
                    		// '_' character is used as a field delimiter
                    		this.activities.addElement(activity +"_"+ id);
                    	}
                    	else {
                    		this.activities.addElement(activity);
                    	}
                    }
                }
            }
        }
    }

    public String getId() {
    	return this.id;
    }
    
    /**
     * Exact match against the stored ids, so when suffixes are in use the caller must pass the
     * suffixed unique id.
     */
    public boolean hasFactor(String uniqueId) {
    	return activities.contains(uniqueId);
    }

    /**
     * A non-empty stored description is returned as it is. Otherwise one is built from the
     * activities, and null comes back when there are none.
     */
    public String getDescription() {
    	String _description = description;
    	
    	if ((description == null) || description.equals("")) {
    		_description = null;
    		
		    Enumeration aEnum = activities.elements();
		    while (aEnum.hasMoreElements()) {
		        String activity = (String)aEnum.nextElement();
		        
            	// Remove the option id suffix.
		    	// '_' character is used as a field delimiter
            	if (id.length() != 0) {
            		String[] result = Strings.split(activity, "_");
            		activity = result[0];
            	}
            	
            	boolean hasLocalLivenessProtection = false;
		        boolean hasVoiceLivenessProtection = false;
		        
		        // The factor lookup only supplies the two liveness flags. Without a script or a
		        // matching factor, both stay false and the plain names are used.
		        if (script != null) {
		        	IXFactor factor = script.getFactorForOption(activity, id);
		        	if (factor != null) {
		        		hasLocalLivenessProtection = factor.isLocalImageMatch();
		        		hasVoiceLivenessProtection = factor.hasVoiceLiveness();
		        	}
		        }

		        String name = activity;
		        if (activity.equals("face")) {
		        	name = hasLocalLivenessProtection ? "Face (device)" : "Face";
		        }
		        else if (activity.equals("face-password")) {
		        	name = hasLocalLivenessProtection ? "Face (device) + Password" : "Face + Password";
		        }
		        else if (activity.equals("face-password-pin")) {
		        	name = hasLocalLivenessProtection ? "Face (device) + PIN" : "Face + PIN";
		        }
		        else if (activity.equals("voice-face")) {
		        	String faceName = hasLocalLivenessProtection ? "Face (device)" : "Face";
					String voiceName = hasVoiceLivenessProtection ? "Voice (liveness)" : "Voice";
					name = faceName + " + " + voiceName;
				}
		        else if (activity.equals("voice")) {
		        	name = hasVoiceLivenessProtection ? "Voice (liveness)" : "Voice";
		        }
		        else if (activity.equals("activeDirectory")) {
		        	name = "Active Directory";
		        }
		        else if (activity.equals("rsaSecurID")) {
		        	name = "RSA SecurID";
		        }
		        else if (activity.equals("pin")) {
		        	name = "PIN";
		        }
		        else if (activity.equals("fingerprint")) {
		        	name = "Fingerprint";
		        }
		        else if (activity.equals("text-prompted")) {
		        	name = "Voice (Digits)";
		        }
		        
		        // Names already present in the text are skipped, except "Voice", which is always
		        // appended. For example, face_o1, voice_o1, face_o1 gives "Face, Voice", and a
		        // second voice_o1 would add another ", Voice".
		        if (_description == null) {
		        	_description = name;
		        }
		        else if ((_description.indexOf(name) == -1) || name.equals("Voice")) {
		        	_description += ", " + name;
		        }
		    }
    	}
        return _description;
    }

    public Vector getActivities() {
        return activities;
    }
    
    /**
     * Applies the same suffix stripping as getDescription, only when the option id is non-empty,
     * and returns the names without renaming them.
     */
    public Vector getActivityNames() {
    	
    	Vector result = new Vector();
    	
	    Enumeration aEnum = activities.elements();
	    while (aEnum.hasMoreElements()) {
	        String activity = (String)aEnum.nextElement();
            
        	// Remove the option id suffix.
	    	// '_' character is used as a field delimiter
	        if (id.length() != 0) {
	        	String[] fields = Strings.split(activity, "_");
	        	activity = fields[0];
	        }
            result.addElement(activity);
	    }
	    
	    return result;
    }
    
    public void addActivities(Vector activities) {
    	Enumeration activityEnum = activities.elements();
    	while(activityEnum.hasMoreElements()) {
    		this.activities.addElement(activityEnum.nextElement());
    	}
    }

    /**
     * Appends the other option's activity ids after this option's own, with no de-duplication.
     */
    public void addEnrollOption(IXScriptOption enrollOption) {
    	Enumeration enrollActivityEnum = enrollOption.getActivities().elements();
    	while(enrollActivityEnum.hasMoreElements()) {
    		String enrollActivityId = (String)enrollActivityEnum.nextElement();
    		activities.addElement(enrollActivityId);
    	}
    }

}
