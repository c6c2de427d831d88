package com.qualevik.identityx.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.qualevik.identityx.api.platform.Device;
import com.qualevik.identityx.sdk.internal.common.Cryptography;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Manages access to the different settings used by the SDK.
 * <p>
 * This includes the notification & debug preferences, as well as settings 
 * specific to the user (e.g. whether the user is enrolled, name).
 * <p>
 * User settings are stored locally (using SharedPreferences), but have 
 * a context-aware lifetime. Each user-related setting is tied to the service 
 * from which the setting was established. For example, if a user is enrolled
 * on Server "A", then re-enrolls on Server "B", the "user enrolled" defaults
 * and name will be set to Server "B"'s values for the user.
 */
public class Settings {
	
	public static final int USER_ENROLL_SPONSOR = 1;
	public static final int USER_ENROLL_ADD = 2;

	public static final String USER_ID = "user.id";
	public static final String USER_CODE = "user.code";
	public static final String USER_ENROLL_TYPE = "user.type";
	public static final String USER_ENROLLED = "user.enrolled";
	public static final String SERVER_DATA = "server";
	public static final String SERVER_AUTH = "server.auth";
	public static final String GCM_ID = "gcm.id";
	public static final String GCM_APP_VERSION = "gcm.app.version";
	public static final String GCM_APP_CLASS = "gcm.app.class";
	public static final String TRANSACTION_ID = "transaction.id";
	
	public static final String PREFS_DEBUG = "debug_preference";
	public static final String PREFS_NOTIFICATIONS = "notification_preference";
	public static final String PREFS_LOCATION = "location_preference";
	public static final String PREFS_OPTION_VERIFY = "option_verify_preference";
	public static final String PREFS_FACE_QUALITY_CHECK = "face_quality_check_preference";
	public static final String PREFS_FACE_QUALITY_CHECK_ATTEMPTS = "face_quality_check_attempts_preference";
	
	public static final String DEVICE_ID_CHECKED = "device.unique.id.check";
	public static final String DEVICE_ID_RANDOM = "device.unique.id.random";
	public static final String DEVICE_VERIFY_PREFERENCE = "device.verify.preference";
	public static final String DEVICE_FACE_VERIFY_ENABLED = "device.face.enabled";
    
	private SharedPreferences preferences;
    
    /**
     * Created lazily on the first call, and that call's context is kept. Contexts passed on later
     * calls are ignored.
     */
    private static Settings instance = null;

	/**
	 * Use this to access/set any of the SDK's settings.
	 * 
	 * @return the singleton object for the Settings manager
	 */
    public static Settings getInstance(Context context) {
        if ( instance == null ) {
            instance = new Settings(context);
        }
        return instance;
    }

    /**
     * @param context application context
     * @return <code>true</code> if the user has completed enrollment, otherwise <code>false</code>
     */
	public static boolean isEnrolled(Context context) {
	    return getInstance(context).getBoolean(USER_ENROLLED);
	}

	/**
	 * @param context application context
	 * @return <code>true</code> if no device gateway is stored (sponsored enrollment), otherwise <code>false</code>
	 */
    public static boolean isSponsoredEnroll(Context context) {
    	// The sponsored setters write null to SERVER_DATA, which removes the key, so getString
    	// returns "" and this returns true.
    	return getInstance(context).getString(SERVER_DATA).length() == 0;
    } 
	
	public Settings(Context context) {
		// This is the app's default preference file, shared with the PREFS_* keys.
		// getServerConfigurationList scans every key in it for the "sc." prefix.
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		Device.setContext(context);
	}
	
    /**
     * Check to see if the parameter (key) has a value defined
     * 
     * @param key key
     * @return whether the key has a value <code>true|false</code>
     */
	public boolean hasKey(String key) {
		return preferences.contains(key);
	}
	
	/**
	 * Get a String value for the named key
	 * 
	 * @param key
	 * @return string value
	 */
	public String getString(String key) {
	    // A missing key and a stored "" both return "" without calling decrypt.
	    String result = preferences.getString(key, "");
	    if ( "".equals(result) ) {
	        return "";
	    }
		// decrypt falls back to the stored text, so values written without encrypt, such as
		// USER_CODE in setService, read back unchanged.
		return decrypt(result);
	}

	/**
	 * Store a string value against the key specified.
	 * 
	 * @param key   the key to store the value against.
	 * @param value the value to store against the key.
	 */
	public void setString(String key, String value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, encrypt(value));
		// commit() writes synchronously, so the value is on disk when this returns.
		editor.commit();
	}

	/**
	 * Returns null for null input and on any encryption failure. Passing null to putString removes
	 * the key, so a failed encryption deletes the setting.
	 */
	private String encrypt(String data) {
		try {
			if ( data == null ) {
				return null;
			}
			else {
				// NO_WRAP keeps the value on one line. Decoding with DEFAULT in decrypt accepts
				// it.
				return Base64.encodeToString(Cryptography.encrypt(data), Base64.NO_WRAP);
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * If decryption throws or returns null, the stored text is returned as it is.
	 */
	private String decrypt(String stored) {
		try {
		    String decrypted = Cryptography.decrypt(Base64.decode(stored, Base64.DEFAULT));
		    if ( decrypted != null ) {
		    	return decrypted;
		    }
		} catch (Exception e) {
		}
		return stored;
	}

	/**
	 * Retrieves a boolean value (<code>true|false</code>) from the Settings by key. 
	 * 
	 * @param key
	 * @return the value by <code>key</code>
	 */
	public boolean getBoolean(String key) {
        // Booleans and ints are stored without encryption, unlike strings.
        return preferences.getBoolean(key, false);
	}
	
	/**
	 * Retrieves a boolean value (<code>true|false</code>) from the Settings by key with a suitable default 
	 * value. 
	 * 
	 * @param key
	 * @param defaultValue Default value to return if parameter not found
	 * @return the value by <code>key</code>
	 */
	public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
	}
	
	/**
	 * Retrieves an integer value from the Settings by key with a suitable default 
	 * value. 
	 * 
	 * @param key
	 * @param defaultValue Default value to return if parameter not found
	 * @return the value by <code>key</code>
	 */
	public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
	}
	
	/**
	 * Retrieves an integer value from the Settings by key 
	 * 
	 * @param key
	 * @return the value by <code>key</code>, 0 will be returned if not present
	 */
	public int getInt(String key) {
        return preferences.getInt(key, 0);
	}
	
	/**
	 * Store a int value against the key specified.
	 * 
	 * @param key   the key to store the value against.
	 * @param value the value to store against the key.
	 */
	public void setInt(String key, int value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	/**
	 * Store a boolean value against the key specified.
	 * 
	 * @param key   the key to store the value against.
	 * @param value the value to store against the key.
	 */
	public void setBoolean(String key, boolean value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	/**
	 * Clear all persistent settings.
	 */
    public void clear() {
		SharedPreferences.Editor editor = preferences.edit();
        // This also removes every saved server configuration and the PREFS_* preferences, because
        // they share this file.
        editor.clear();
        editor.commit();
    }
    
    /**
     * Convenience accessor for changing the setting that controls local face quality checks.
     * 
     * @param enable the setting for local face checks to be enabled
     */
    public void enableLocalFaceQualityCheck(boolean enable) {
        setBoolean(PREFS_FACE_QUALITY_CHECK, enable);
    }

    /**
     * Used to change the service (authentication server endpoint) to which this user is associated.
     * For internal use only.
     * 
     * @param code         the user's sponsorship code. Pass null for standard enrollment
     * @param keyManagerUrl the key manager URL associated with the user
     * @param deviceUrl    the device gateway URL associated with the user
     */
	public void setService(String code, String keyManagerUrl, String deviceUrl) {
		// Switches the current service. The user id is removed, enrollment is reset, and the type
		// is 0 for a null code, otherwise USER_ENROLL_ADD. The code itself is written without
		// encrypt.
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(USER_CODE, code);
		editor.putInt(USER_ENROLL_TYPE, (code == null ? 0 : USER_ENROLL_ADD));
		editor.putString(USER_ID, null);
		editor.putBoolean(USER_ENROLLED, false);
		editor.putString(SERVER_AUTH, encrypt(keyManagerUrl));
		editor.putString(SERVER_DATA, encrypt(deviceUrl));
		editor.commit();
	}
	
	/**
	 * Used to change the service (authentication server endpoint) to which this user is 
	 * associated to a sponsor server. For internal use only.
	 * 
	 * @param code         	the user's sponsorship code.
	 * @param keyManagerUrl the key manager URL associated with the user
	 */
	public void setSponsoredEnrollService(String code, String keyManagerUrl) {
		// Removing SERVER_DATA makes isSponsoredEnroll return true for this service.
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(USER_CODE, code);
		editor.putInt(USER_ENROLL_TYPE, USER_ENROLL_SPONSOR);
		editor.putString(USER_ID, null);
		editor.putBoolean(USER_ENROLLED, false);
		editor.putString(SERVER_AUTH, encrypt(keyManagerUrl));
		editor.putString(SERVER_DATA, null);
		editor.commit();
	}
	
	/**
	 * Used to change the service (authentication server endpoint) to which this user is 
	 * associated to a sponsor server for device sponsored enrollment only.
	 * For internal use only.
	 * 
	 * @param code         	the user's sponsorship code.
	 * @param keyManagerUrl the key manager URL associated with the user
	 */
	public void setSponsoredDeviceService(String code, String keyManagerUrl) {
		// Same as setSponsoredEnrollService except that the type is USER_ENROLL_ADD. SERVER_DATA
		// is still removed, so isSponsoredEnroll returns true here as well.
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(USER_CODE, code);
		editor.putInt(USER_ENROLL_TYPE, USER_ENROLL_ADD);
		editor.putString(USER_ID, null);
		editor.putBoolean(USER_ENROLLED, false);
		editor.putString(SERVER_AUTH, encrypt(keyManagerUrl));
		editor.putString(SERVER_DATA, null);
		editor.commit();
	}
	
	/**
	 * Saves the currently stored service settings as a new server configuration.
	 * For internal use only. The server configuration list allows multiple services to be associated
	 * with a single user. The SDK handles this.
	 */
    public void saveServerConfiguration() {
        // Snapshots the current service under a new id, so each call adds another entry.
        saveServerConfiguration(null, getString(USER_CODE), getString(USER_ID), getString(SERVER_AUTH), getString(SERVER_DATA));
    }

    /**
	 * For internal use only. The server configuration list allows multiple services to be associated
	 * with a single user. The SDK handles this.
     */
    public void saveServerConfiguration(String name, String code, String user, String authenticationGateway, String deviceGateway) {
        // With no name given, the device gateway URL's host is used. If parsing fails, including
        // for a null gateway, the raw gateway string is kept.
        if ( name == null || name.length() == 0 ) {
        	name = deviceGateway;
        	try {
        		name = new URL(deviceGateway).getHost();
        	} catch (Exception e) {
        	}
        }
        ServerConfiguration configuration = new ServerConfiguration(name, code, user, authenticationGateway, deviceGateway);
        setString("sc." + configuration.getId(), configuration.serialize());
    }

    /**
	 * For internal use only. The server configuration list allows multiple services to be associated
	 * with a single user. The SDK handles this.
     */
    public List<ServerConfiguration> getServerConfigurationList() {
        List<ServerConfiguration> result = new ArrayList<ServerConfiguration>();
		// List order follows the map returned by getAll, not the order of saving.
		Map<String,?> values = preferences.getAll();
		for ( Map.Entry<String,?> entry : values.entrySet() ) {
			if ( entry.getKey().startsWith("sc.") ) {
				try {
					// A value under "sc." that is not a String, or that fails to parse, is skipped
					// without notice.
					String serialized = decrypt((String)entry.getValue());
					if ( serialized != null ) {
						result.add(new ServerConfiguration(serialized));
					}
				}
				catch(Exception e) {
				}
			}
		}
        return result;
    }

    /**
	 * For internal use only. The server configuration list allows multiple services to be associated
	 * with a single user. The SDK handles this.
     */
    public void updateServerConfiguration(ServerConfiguration data) {
        // Reuses the id, so this overwrites the existing entry rather than adding one.
        setString("sc." + data.getId(), data.serialize());
    }

    /**
	 * For internal use only. The server configuration list allows multiple services to be associated
	 * with a single user. The SDK handles this.
     */
    public void removeServerConfiguration(ServerConfiguration data) {
        // encrypt(null) returns null, and putString with null removes the "sc." entry.
        setString("sc." + data.getId(), null);
    }

    /**
	 * For internal use only. The server configuration list allows multiple services to be associated
	 * with a single user. The SDK handles this.
     */
    public void removeServerConfiguration() {
    	// Removes the first saved configuration whose device gateway and user match the current
    	// service. USER_ENROLLED is cleared only when a match is found.
    	String user = getString(USER_ID);
    	String gateway = getString(SERVER_DATA);
    	ServerConfiguration original = null;

    	for ( ServerConfiguration data : getServerConfigurationList() ) {
    		if ( data.getDeviceGateway().equals(gateway) && data.getUser().equals(user) ) {
    			original = data;
    			break;
    		}
    	}
    	if ( original != null ) {
    		setString("sc." + original.getId(), null);
    		setBoolean(USER_ENROLLED, false);
    	}
    }

    /**
	 * For internal use only. The server configuration list allows multiple services to be associated
	 * with a single user. The SDK handles this.
     */
	public ServerConfiguration findServerConfiguration(String deviceGateway) {
		ServerConfiguration result = null;
		
		for ( ServerConfiguration data : getServerConfigurationList() ) {
			// The argument is compared case-insensitively against both gateways, and the first
			// match wins. A null argument matches nothing and returns null.
			if ( data.getDeviceGateway().equalsIgnoreCase(deviceGateway) || 
			     data.getAuthenticationGateway().equalsIgnoreCase(deviceGateway) ) {
				result = data;
				break;
			}
		}
		return result;
	}
	
	/**
	 * This method updates the local service settings so the Settings are
	 * for the selected ServerConfiguration. Subsequent calls to <code>getString(USER_CODE)</code>
	 * and others will now return values associated with the supplied ServerConfiguration.
	 * 
	 * @param data the server configuration to use
	 * @return true/false indicating data has been found/selected
	 */
	public boolean setServerConfiguration(ServerConfiguration data) {
		// Only the id of data is used. The stored copy is reloaded, so unsaved changes on the
		// object, such as setName, have no effect here.
		String serialized = getString("sc." + data.getId());
		if ( serialized.length() > 0 ) {
			try {
                ServerConfiguration saved = new ServerConfiguration(serialized);

                SharedPreferences.Editor editor = preferences.edit();
                // After switching, the user counts as enrolled. These values are encrypted,
                // whereas setService writes USER_CODE without encrypt. getString reads both forms.
                editor.putBoolean(USER_ENROLLED, true);
                editor.putString(USER_CODE, encrypt(saved.getCode()));
                editor.putString(USER_ID, encrypt(saved.getUser()));
                editor.putString(SERVER_AUTH, encrypt(saved.getAuthenticationGateway()));
                editor.putString(SERVER_DATA, encrypt(saved.getDeviceGateway()));
                // Removes the stored GCM_ID when the service changes.
                editor.putString(GCM_ID, null);
                editor.commit();
                return true;
            } catch (Exception e) {
                Log.d(getClass().getSimpleName(), e.getMessage());
            }
		}
		return false;
	}
}
