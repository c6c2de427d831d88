package com.qualevik.identityx.api;

import java.io.DataInputStream;
import java.util.Hashtable;

/**
 *<p>
 *This class contains a chunk of data (which is of type input stream). This class inherits all the methods and attributes of IXBiometrics.
 *</p>
 */
public class IXChunk extends IXBiometrics {
	
	private DataInputStream stream;
	private Hashtable/* String key : String value */ metadata;
	
	/**
	 * Identity and transaction fields come through the IXBiometrics copy constructor. The stream
	 * is held without being read, and the metadata starts empty.
	 */
	IXChunk( IXBiometrics biometrics, DataInputStream value ) {
		super( biometrics );
		metadata = new Hashtable();
		stream = value;
	}
	
	public DataInputStream getStream() {
		return stream;
	}
	
	public Hashtable/* String key : String value */ getMetadata() {
		return metadata;
	}
	
	/**
	 * Hashtable rejects a null key or value with NullPointerException, and an existing key is
	 * overwritten.
	 */
	public void addMetadata( String key, String value ) {
		metadata.put( key, value );
	}
	
}
