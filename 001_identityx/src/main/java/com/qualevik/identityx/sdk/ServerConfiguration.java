/*
 * Holds one server association under an id: a display name, a code, a user and two gateway URLs.
 * It turns these into a single comma-separated line and back. Settings stores that line under
 * "sc." plus the id and reads it back through the String constructor. updateServerConfiguration
 * writes it again, for example after setName has changed the name.
 */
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
     * serialize() joins these fields with commas, each with '%' written as "%25" and ',' as "%2C",
     * so a value that contains ',' reads back whole.
     */
    private String id, name, code, user, authenticationGateway, deviceGateway;
    
    /**
     * Each new configuration gets a fresh random UUID id, so saving it never overwrites an
     * existing "sc." entry.
     */
    ServerConfiguration(String name, String code, String user, String authenticationGateway, String deviceGateway) {
        this.name = name;
        this.code = code;
        this.user = user;
        this.authenticationGateway = authenticationGateway;
        this.deviceGateway = deviceGateway;
        this.id = UUID.randomUUID().toString();
    }
    
    /**
     * Fields are read by position, in the order serialize() writes them. At least six fields are
     * needed, anything after the sixth is ignored, and fewer than six throw.
     */
    ServerConfiguration(String data) throws Exception {
    	String[] fields = Strings.split(data, ",");
    	if ( fields != null && fields.length >= 6 ) {
            this.id = unescape(fields[0]);
            this.name = unescape(fields[1]);
            this.code = unescape(fields[2]);
            this.user = unescape(fields[3]);
            this.authenticationGateway = unescape(fields[4]);
            this.deviceGateway = unescape(fields[5]);
    	} else {
    		throw new Exception("Invalid server configuration");
    	}
    }

    public String serialize() {
        return escape(id) + "," + escape(name) + "," + escape(code) + "," + escape(user) + "," + escape(authenticationGateway) + "," + escape(deviceGateway);
    }

    private static String escape(String field) {
        return field == null ? null : Strings.replace(Strings.replace(field, "%", "%25"), ",", "%2C");
    }

    /**
     * Reverses escape() by decoding "%2C" before "%25". For example, "a%2Cb" escapes to "a%252Cb",
     * which contains no "%2C", so only the second step applies and gives back "a%2Cb".
     */
    private static String unescape(String field) {
        return Strings.replace(Strings.replace(field, "%2C", ","), "%25", "%");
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
