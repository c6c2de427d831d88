/*
 * Collects the activity names, face liveness options and matcher names that a client reports, and
 * renders them as one JSON object through toString. The three Vectors of Strings keep insertion
 * order, and every adder ignores a value that is already present by equals. high, medium and low
 * replace only the activity list. Any liveness option or matcher they add is appended to what is
 * already there, and neither list is ever cleared by a preset.
 */
package com.qualevik.identityx.api;

import com.qualevik.identityx.api.platform.Device;
import com.qualevik.identityx.api.util.Log;

import java.io.StringWriter;
import java.util.Vector;

import org.json.me.JSONWriter;

/**
 *<p>
 *This class holds information about device capabilities.
 *</p>
 */
public class IXCapabilities {
	
	public static final String FACE_LIVENESS_BLINK = "BLINK";
	public static final String FACE_LIVENESS_MAD = "MAD";
	public static final String FACE_MATCHER_COGNITEC = "cognitecV8.4";
	
	public static final String ACTIVITY_FACE_PASSWORD = "face-password";
	public static final String ACTIVITY_FACE_VOICE = "voice-face";
	public static final String ACTIVITY_VOICE = "voice";
	public static final String ACTIVITY_ACTIVE_DIRECTORY = "activeDirectory";
	public static final String ACTIVITY_RSA = "rsaSecurID";
	public static final String ACTIVITY_PIN = "pin";
	public static final String ACTIVITY_FACE = "face";
	public static final String ACTIVITY_TEXT_PROMPTED = "text-prompted";
	public static final String ACTIVITY_DEVICE = "device";
	
	private Vector/*String*/ activities;
	private Vector/*String*/ livenessOptions;
	private Vector/*String*/ matchers;
	
	public IXCapabilities() {
		 activities = new Vector();
		 livenessOptions = new Vector();
		 matchers = new Vector();
	}
	
	public void clearMatchers() {
		matchers.removeAllElements();
	}
	
	public void addFaceMatcher( String face ) {
		
	}
	
	/**
	 * Goes through addUnique, so adding a matcher name that is already listed leaves the list
	 * unchanged.
	 */
	public void addMatcher( String matcher ) {
		addUnique( matchers, matcher );
	}
	
	public void addLivenessOption( String liveness ) {
		addUnique( livenessOptions, liveness );
	}
	
	public void addActivity( String activity ) {
		if( !activities.contains( activity ) ) {
			activities.addElement( activity );
		}
	}
	
	/**
	 * Vector.contains compares with equals, so two different String objects holding the same text
	 * count as duplicates.
	 */
	private static void addUnique( Vector/*String*/ vector, String value ) {
		if( !vector.contains( value ) ) {
			vector.addElement( value );
		}
	}
	
	/**
	 * Removes the first equal entry, which is the only one while entries stay unique; a name not
	 * in the list leaves it unchanged.
	 */
	public void removeActivity( String activity ) {
		activities.remove( activity );
	}
	
	/**
	 * Rebuilds the list with eight activities in a fixed order; ACTIVITY_DEVICE is not among them.
	 * Calling high twice still leaves a single BLINK option and a single matcher, because both go
	 * through the de-duplicating adders.
	 */
	public void high() {
		activities.removeAllElements();
		activities.addElement( ACTIVITY_FACE_PASSWORD );
		activities.addElement( ACTIVITY_FACE_VOICE );
		activities.addElement( ACTIVITY_ACTIVE_DIRECTORY );
		activities.addElement( ACTIVITY_RSA );
		activities.addElement( ACTIVITY_VOICE );
		activities.addElement( ACTIVITY_PIN );
		activities.addElement( ACTIVITY_FACE );
		activities.addElement( ACTIVITY_TEXT_PROMPTED );

		addLivenessOption( FACE_LIVENESS_BLINK );
		addMatcher( FACE_MATCHER_COGNITEC );
	}
	
	/**
	 * The liveness list keeps whatever was there before, and the matcher list is not touched, so a
	 * matcher added by an earlier high call stays in the JSON.
	 */
	public void medium() {
		activities.removeAllElements();
		activities.addElement( ACTIVITY_FACE_PASSWORD );
		activities.addElement( ACTIVITY_FACE_VOICE );
		activities.addElement( ACTIVITY_ACTIVE_DIRECTORY );
		activities.addElement( ACTIVITY_RSA );

		addLivenessOption( FACE_LIVENESS_BLINK );
	}
	
	/**
	 * Only the two activities are set; liveness options and matchers from earlier calls remain.
	 */
	public void low() {
		activities.removeAllElements();
		activities.addElement( ACTIVITY_ACTIVE_DIRECTORY );
		activities.addElement( ACTIVITY_RSA );
	}

	/**
	 * Builds
	 * {"activityList":[...],"hasFrontalCamera":b,"hasMicrophone":true,"hasGPS":true,"face":{"liveness":[...],"matchers":[...]}}.
	 * On a fresh object after low() this gives activityList ["activeDirectory","rsaSecurID"], an
	 * empty liveness array and no matchers key. Any exception from the writer is swallowed and
	 * null is returned instead.
	 */
	public String toString() {
		try {
			StringWriter out = new StringWriter();
			JSONWriter json = new JSONWriter( out );
			
			json.object();
			
			// add activity list
			json.key( "activityList" );
			json.array();
			java.util.Enumeration enumeration = activities.elements();
			while( enumeration.hasMoreElements() ) {
				String activity = (String) enumeration.nextElement();
				json.value( activity );
			}
			json.endArray();
			
			// Only the camera flag depends on the device; the microphone and GPS flags are written
			// as true in every case.
			json.key( "hasFrontalCamera" ).value( Device.isVideoSupported() );
			json.key( "hasMicrophone" ).value( true );
			json.key( "hasGPS" ).value( true );
			
			json.key( "face" );
			json.object();
			json.key( "liveness" );
			json.array();
			enumeration = livenessOptions.elements();
			while( enumeration.hasMoreElements() ) {
				String liveness = (String) enumeration.nextElement();
				json.value( liveness );
			}
			json.endArray();
			
			// The matchers key appears only when at least one matcher exists, whereas liveness is
			// always written, even as an empty array.
			if (this.matchers.size() > 0) {
				json.key( "matchers" );
				json.array();
				enumeration = matchers.elements();
				while( enumeration.hasMoreElements() ) {
					String matcher = (String) enumeration.nextElement();
					json.value( matcher );
				}
				json.endArray();
			}
			json.endObject();
			
			json.endObject();
			
			if( IXService.isLoggingEnabled() ) {
				Log.debug( out.toString() );
			}
			
			return out.toString();
		}
		catch( Exception e ) {}
		
		return null;
	}
	
}
