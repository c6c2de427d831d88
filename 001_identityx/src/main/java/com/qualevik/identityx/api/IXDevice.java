/*
 * Holds one device's identifier, description, version, activation and last-used dates, and blocked
 * state. The values are taken from a server response or copied from another IXDevice. Afterwards
 * only the blocked state changes, through block and unblock. Devices order by description.
 */
package com.qualevik.identityx.api;

import java.util.Date;

/**
 *<p>
 *This class provides device information.
 *</p>
 */
public class IXDevice implements Comparable {
	
	private String identifier, description, version;
	private int blockState;
	private Date activationDate, lastUsedDate;
	
	/**
	 * The blocked flag is kept as the int 0x01 or 0x00, and isBlocked tests for exactly 0x01.
	 */
	IXDevice( IXResponse response ) {
		// Set the device info
		identifier = response.getDeviceIdentifier();
		description = response.getDeviceDescription();
		version = response.getDeviceVersion();
		activationDate = response.getDeviceActivationDate();
		lastUsedDate = response.getDeviceLastUsedDate();
		
		// Note flag to indicate whether device is blocked or not.
		if( response.isDeviceBlocked() ) {
			blockState = 0x01;		// true
		}
		else {
			blockState = 0x00;		// false
		}
	}
	
	/**
	 * The Date fields receive the same Date objects the source returns, so both devices share
	 * them.
	 */
	IXDevice( IXDevice device ) {
		identifier = device.getIdentifier();
		description = device.getDescription();
		version = device.getVersion();
		activationDate = device.getActivationDate();
		lastUsedDate = device.getLastUsedDate();
		blockState = device.blockState;
	}
	
	public String getIdentifier() {
		return identifier;
	}
	
	public String getVersion() {
		return version;
	}
	
	public String getDescription() {
		return description;
	}
	
	public boolean isBlocked() {
		if( blockState == 0x01 ) {
			return true;
		}
		else {
			return false;
		}
	}
	
	final void unblock() {
		blockState = 0x00;
	}
	
	final void block() {
		blockState = 0x01;
	}
	
	public Date getActivationDate() {
		return activationDate;
	}
	
	public Date getLastUsedDate() {
		return lastUsedDate;
	}
	
	/**
	 * Orders lexicographically by description. Passing anything other than an IXDevice throws
	 * ClassCastException.
	 */
	public int compareTo( Object o ) {
		IXDevice device = (IXDevice) o;
		return description.compareTo( device.getDescription() );
	}

}
