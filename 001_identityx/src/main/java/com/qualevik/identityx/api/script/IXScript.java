/*
 * Parses a script JSON document into its name, version, language, capture list, optional options
 * and match data, and builds IXFactor objects from the capture entries when asked. Each factor
 * query rebuilds its factors from the capture array, so indexes set by getFactors live only in the
 * list it returns. When an IXScriptOption is set, getFactors returns only that option's
 * activities, in the option's order, while getAllFactors and getInfo walk the whole capture list.
 * getOptions builds fresh option objects from the "enrollment" or "verification" array on each
 * call.
 */
package com.qualevik.identityx.api.script;

import com.qualevik.identityx.api.util.Log;

import java.util.Enumeration;
import java.util.Vector;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

public class IXScript
{
	private String name;
	private String version;
	private String language;
	private JSONArray capture;
	private JSONObject options;
	private IXFactorMatchData matchData = null;
	/**
	 * Selected option; while it is null, every capture entry is a factor of the run.
	 */
	private IXScriptOption option = null;
	

	public IXScript(String scriptData) throws JSONException {
		
        JSONObject jScript = new JSONObject(scriptData);

        // The script name is the first key the parsed object enumerates, so a document with one
        // top-level key uses that key as the name.
        name = (String)jScript.keys().nextElement();

        JSONObject jScriptInfo = jScript.getJSONObject(name);
        if (jScriptInfo != null) {

            // Version, language and capture use getters that throw JSONException when the key is
            // missing, while options and data use opt getters and may come back null.
            version = jScriptInfo.getString("version");
            language = jScriptInfo.getString("language");
            capture = jScriptInfo.getJSONArray("capture");
            options = jScriptInfo.optJSONObject("options");
            matchData = new IXFactorMatchData(jScriptInfo.optJSONObject("data"));
        }
    }

	public byte[] getMatchData(String factorName) {
		byte[] matchData = null;
		if (this.matchData != null) {
			matchData = this.matchData.getRaw(factorName);
		}
		return matchData;
	}
	
	
	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public String getLanguage() {
		return language;
	}
	
    
    public void setOption(IXScriptOption option) {
    	this.option = option;
    }

    public IXScriptOption getOption() {
    	return this.option;
    }

    /**
     * With an option set, the count is the size of the filtered list, and a JSONException gives 0.
     * Without one, it is the raw capture length, which also counts entries that getAllFactors
     * skips because they are not objects.
     */
    public int getNumberOfFactors() {
    	if (option != null) {
    		try {
    			return getFactors().size();
    		}
    		catch (JSONException ex) {
    		}
    	}
    	else if (capture != null) {
    		return capture.length();
    	}
    	return 0;
    }
   
    /**
     * Entries that are not JSON objects are skipped, and each call builds new IXFactor instances
     * with the flag set to true.
     */
    public Vector getAllFactors() throws JSONException {

    	Vector factors = new Vector();
        for (int i = 0; i < capture.length(); i++) {

            JSONObject jFactor = capture.optJSONObject(i);
            if (jFactor != null) {
            	IXFactor factor = new IXFactor(this, jFactor, true);
            	factors.addElement(factor);
            }
        }
        return factors;
    }
	
    
    /**
     * Each activity id is looked up among all factors, and ids with no matching factor are
     * dropped. A factor whose name matches the one before it gets the previous index plus one. For
     * example, activities for two "text" factors and then a "voice" factor give the second text
     * factor the first one's index plus one and leave the voice factor's index as built.
     */
    public Vector getFactors() throws JSONException {

    	Vector list = new Vector();
    	if (capture == null) {
    		return list;
    	}

    	Vector factors = getAllFactors();
    	if (option == null) {
    		return factors;
    	}
    	
    	IXFactor previousFactor = null;
    	
    	Vector activities = option.getActivities();
    	
    	Enumeration e = activities.elements();
    	while (e.hasMoreElements()) {
    		
    		String uniqueId = (String)e.nextElement();
    		IXFactor factor = findFactorWithId(uniqueId, factors);
    		
    		if (factor != null) {
    			if ((previousFactor != null) && (factor.getName().equals(previousFactor.getName()))) {
    				factor.setIndex(previousFactor.getIndex() + 1);
    			}
    			previousFactor = factor;
    			list.addElement(factor);
    		}
    	}

        return list;
    }
    
    
    /**
     * Linear search that returns the first factor whose unique id equals the given id, or null.
     */
    public IXFactor findFactorWithId(String uniqueId, Vector factors) {
    	
    	Enumeration e = factors.elements();
    	while (e.hasMoreElements()) {
    		
    		IXFactor f = (IXFactor)e.nextElement();
    		if (f.getUniqueId().equals(uniqueId)) {
    			return f;
    		}
    	}
    	
    	return null;
    }

    
    /**
     * Matches on the factor's id, not its name, together with its option id. Entries that are not
     * objects, or that fail to build as an IXFactor with the flag false, are skipped, and null
     * means no match.
     */
    public IXFactor getFactorForOption(String factorName, String optionId) {
    	
    	if (capture == null) {
    		return null;
    	}
    	
        for (int i = 0; i < capture.length(); i++) {

            JSONObject jFactor = capture.optJSONObject(i);
            if (jFactor == null) {
            	continue;
            }
            
            try {
            	IXFactor factor = new IXFactor(this, jFactor, false);
            	
            	boolean nameMatches = factorName.equals(factor.getId());
            	boolean optionMatches = nameMatches && optionId.equals(factor.getOptionId());
            	if (nameMatches && optionMatches) {
            		return factor;
            	}
            }
            catch (Exception ex) {
            }
        }

        return null;
    }
    
    
    /**
     * Counts the factors in the option-filtered list that have this name. Any exception ends the
     * count early, so a failure in getFactors itself gives 0.
     */
    public int getNumberOfFactors(String factorName) {
    	
    	int count = 0;

    	try {
	    	Vector factors = getFactors();
	    	
	    	Enumeration e = factors.elements();
	    	while (e.hasMoreElements()) {
	    		
	    		IXFactor factor = (IXFactor)e.nextElement();
	    		if (factor.getName().equals(factorName)) {
	    			count++;
	    		}
	    	}
    	}
    	catch (Exception ex) {
    	}
    	
    	return count;
    	
    } 
   
    
    /**
     * Returns an empty vector when the script has no options object or no array of the requested
     * kind. Options that fail to parse are logged and left out.
     */
    public Vector getOptions(boolean isEnrollment) {

    	Vector result = new Vector();
    	
    	// If no options have been provided, then return
    	// an empty list of options.
    	if (options == null) {
    		return result;
    	}
    	
        JSONArray jArray = options.optJSONArray(isEnrollment ? "enrollment" : "verification");

        if (jArray != null) {
			for (int i = 0; i < jArray.length(); i++) {
			    
			    JSONObject jOption = jArray.optJSONObject(i);
			    if (jOption != null) {
			        try {
			        result.addElement(new IXScriptOption(jOption, this));
			        }
			        catch (Exception ex) {
			            Log.exception(ex, false);
			        }
			    }
			}
        }

        return result;
    }
    

    // Information class
    public class Info {
    	
        boolean hasKeypadFactor = false;
        boolean hasCollectionFactor = false;
        int questionCount = 0;
        /**
         * Holds the name of every capture entry, duplicates included, in capture order.
         */
        Vector requiredFactors = new Vector();
        
        public Vector getRequiredFactors() {
        	return requiredFactors;
        }

        public boolean hasKeypad() {
        	return hasKeypadFactor;
        }
        
        public boolean hasCollection() {
        	return hasCollectionFactor;
        }
        
        /**
         * This is a substring test, so "face-password" also matches a "face-password-pin" entry
         * and "text" matches "text-prompted".
         */
        private boolean containsFactor(String factor) {
        	for (int i=0; i<requiredFactors.size(); i++) {
        		String f = (String)requiredFactors.elementAt(i);
        		if (f.indexOf(factor) >= 0) {
        			return true;
        		}
        	}
        	return false;
        }
        
        /**
         * Counts names that contain the substring. With the names "text" and "text-prompted",
         * getNumberOfTextFactors gives 2 and getNumberOfTextPromptedFactors gives 1.
         */
        private int countFactors(String factor) {
        	int count = 0;
        	for (int i=0; i<requiredFactors.size(); i++) {
        		String f = (String)requiredFactors.elementAt(i);
        		if (f.indexOf(factor) >= 0) {
        			count++;
        		}
        	}
        	return count;
        }
        
    	public boolean hasAudio() {
    		return containsFactor("audio");
    	}

    	public boolean hasVideo() {
    		return containsFactor("video");
    	}

    	public boolean hasPIN() {
    		return containsFactor("face-password");
    	}
    	
    	public boolean hasFace() {
    		return (containsFactor("image") || containsFactor("face-password") || containsFactor("voice-face"));
    	}

    	public int getNumberOfTextFactors() {
    		return countFactors("text");
    	}

    	public int getNumberOfTextPromptedFactors() {
    		return countFactors("text-prompted");
    	}
    	
    	public int getNumberOfQuestions() {
    		return questionCount;
    	}
    	
    	
    }

    /**
     * Walks every capture entry regardless of the selected option, records each name and looks at
     * its layouts: keypad and collection layouts set flags, and each "qa" layout adds one
     * question. A non-object entry or any other exception is logged and stops the walk, and what
     * was gathered so far is returned.
     */
    public Info getInfo() {
    	
   	 	Info info = new Info();
   	 	
    	try {
    		
            for (int i = 0; i < capture.length(); i++) {
    		
            	JSONObject jFactor = capture.getJSONObject(i);
            	IXFactor factor = new IXFactor(this, jFactor, false);
            	
            	info.requiredFactors.addElement(factor.getName());
            	
            	Vector layouts = factor.getLayouts();
            	
                for (int j = 0; j < layouts.size(); j++) {
                	IXFactorLayout layout = (IXFactorLayout)layouts.elementAt(j);
                	String type = layout.getType();
                	
                	if ("keypad".equals(type)) {
                		info.hasKeypadFactor = true;
                	} else if ("collection".equals(type)) {
                		info.hasCollectionFactor = true;
                	} else if ("qa".equals(type)) {
                		info.questionCount++;
                	}
                	
                }
            }
            
    	} catch (Exception e) {
    		Log.exception(e, false);
    	}
    	
        return info;
    }
    
}
