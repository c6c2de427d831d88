package com.qualevik.identityx.api;

import java.util.Vector;

/**
 *<p>
 *Device callbacks: 
 *<UL>
 *<LI>This callback is used when a error occurs as retrieving a list of devices or retrieving single device information. 
 *<LI>This callback returns a list of devices in an associated device vector.	
 *<LI>This callback is used on retrieving a device code. 
 *<LI>This callback is used when a device has been updated.
 *</UL>
 *</p>
 */
public interface IXDeviceListener {
	
	/**
	 * Reports failure of the device requests whose results arrive through the other callbacks.
	 */
	public void deviceRequestFailed( IXError error );
	/**
	 * The elements of the Vector are IXDevice instances.
	 */
	public void deviceListReceived( Vector<IXDevice> devices );
	public void deviceCodeReceived( String code, byte[] icon );
	public void deviceUpdated( IXDevice device );
						
}
