package com.qualevik.identityx.sdk;

import com.qualevik.identityx.api.util.Strings;

import java.util.UUID;

/**
 * Allows a user to be associated with multiple authentication servers.
 * Instances of this class are returned by Settings.getServerConfigurationList().
 * 
 * @see Settings
 */
public class ServerConfiguration {

    /**
     * serialize() joins these fields with commas, so a value that contains ',' shifts every later
     * field when the text is parsed back.
     */
    private String id, name, code, user, authenticationGateway, deviceGateway;
    
    ServerConfiguration(String name, String code, String user, String authenticationGateway, String deviceGateway) {
        this.name = name;
        this.code = code;
        this.user = user;
        this.authenticationGateway = authenticationGateway;
        this.deviceGateway = deviceGateway;
        // Each new configuration gets a random UUID, and Settings stores it under "sc." + id, so
        // two saves of the same data give two entries.
        this.id = UUID.randomUUID().toString();
    }
    
    /**
     * Parses the text written by serialize():
     * id,name,code,user,authenticationGateway,deviceGateway. Fewer than six fields throws, and
     * extra fields are ignored.
     */
    ServerConfiguration(String data) throws Exception {
    	String[] fields = Strings.split(data, ",");
    	if ( fields != null && fields.length >= 6 ) {
            this.id = fields[0];
            this.name = fields[1];
            this.code = fields[2];
            this.user = fields[3];
            this.authenticationGateway = fields[4];
            this.deviceGateway = fields[5];
    	} else {
    		throw new Exception("Invalid server configuration");
    	}
    }

    /**
     * Field order must match the parsing constructor. A null field becomes the text "null", so a
     * null user reads back as the string "null".
     */
    public String serialize() {
        return id + "," + name + "," + code + "," + user + "," + authenticationGateway + "," + deviceGateway;
    }
    
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getUser() {
        return user;
    }

    public String getAuthenticationGateway() {
        return authenticationGateway;
    }

    public String getDeviceGateway() {
        return deviceGateway;
    }
}
