/*
 * Wraps a Hashtable keyed by Strings or boxed ints, whose values are text, Vectors, other objects,
 * or byte arrays wrapped in holder objects. Typed getters cast on read, so a key must be read with
 * the getter that matches how it was stored, or a ClassCastException follows. The FromString and
 * boolean getters turn text values into numbers and booleans, with fixed fallbacks.
 */
package com.qualevik.identityx.api;

import com.qualevik.identityx.api.platform.Device;
import com.qualevik.identityx.api.util.Log;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 *<p> 
 *This class describes mapping values in a hashtable.
 *</p>
 */
public class IXDictionary {
	
	private Hashtable entries;
	
	public IXDictionary() {
		entries = new Hashtable();
	}
	
	/**
	 * Copies every entry of source, replacing values under equal keys. Holder objects are copied
	 * by reference, so both dictionaries share the same arrays. A null source is ignored.
	 */
	public void put( IXDictionary source ) {
		if( source == null ) {
			return;
		}
		
		Object key;
		java.util.Enumeration e = source.keys();
		while( e.hasMoreElements() ) {
			key = e.nextElement();
			entries.put( key, source.get( key ) );
		}
	}
	
	/**
	 * Only finds String keys; an entry stored under an int identifier is keyed by an Integer and
	 * never matches here.
	 */
	public boolean hasKey( String key ) {
		return entries.containsKey( key );
	}
	
	public void put( int identifier, String value ) {
		entries.put( new Integer( identifier ), value );
	}
	
	/**
	 * Reading back needs getByteMatrix; plain get returns the MatrixHolder, not the array.
	 */
	public void put( int identifier, byte[][] value ) {
		entries.put( new Integer( identifier ), new MatrixHolder( value ) );
	}
	
	public void put( int identifier, byte[] value ) {
		entries.put( new Integer( identifier ), new BytesHolder( value ) );
	}
	
	public void put( int identifier, Vector value ) {
		entries.put( new Integer( identifier ), value );
	}

	public void put( int identifier, Object value ) {
		entries.put( new Integer( identifier ), value );
	}

	/**
	 * Hashtable rejects null keys and values, so a null value here throws NullPointerException. A
	 * null byte array passes, because it goes inside a BytesHolder.
	 */
	public void put( String key, Object value ) {
		entries.put( key, value );
	}
	
	public void put( String key, byte[] value ) {
		entries.put( key, new BytesHolder( value ) );
	}
	
	public Object get( Object key ) {
		return entries.get( key );
	}
	
	public String getString( Object key ) {
		return (String) entries.get( key );
	}
	
	public Double getDouble( Object key ) {
		return (Double) entries.get( key );
	}
	
	public Integer getInteger( Object key ) {
		return (Integer) entries.get( key );
	}
	
	/**
	 * Any parse failure is logged and turned into null rather than thrown.
	 */
	public Date getDate( Object key ) {
		try {
			return Device.parseDateString( getString( key ) );
		}
		catch( Exception e ) {
			Log.error( e.getMessage() );
			return null;
		}
	}
	
	/**
	 * A missing key and a non-Vector value both give null instead of an exception.
	 */
	public Vector getList( Object key ) {
		Object value = entries.get( key );
		if( value instanceof Vector ) {
			return (Vector) value;
		}
		else {
			return null;
		}
	}
	
	final byte[][] getByteMatrix( Object key ) {
		MatrixHolder holder = (MatrixHolder) entries.get( key );
		if( holder != null ) {
			return holder.getMatrix();
		}
		else {
			return null;
		}
	}
	
	public byte[] getByteArray( Object key ) {
		BytesHolder holder = (BytesHolder) entries.get( key );
		if( holder != null ) {
			return holder.getBytes();
		}
		else {
			return null;
		}
	}
	
	/**
	 * A missing key or malformed text gives -1; "42" gives 42, "abc" gives -1.
	 */
	public int getIntegerFromString( String key ) {
		int value;
		try {
			value = Integer.parseInt( getString( key ) );
		}
		catch( NumberFormatException e ) {
			value = -1;
		}
		return value;
	}
	
	/**
	 * Malformed text such as "x" gives 0 rather than an exception.
	 */
	public double getDoubleFromString( String key ) {
		double value;
		try {
			value = Double.parseDouble( getString( key ) );
		}
		catch( NumberFormatException e ) {
			value = 0;
		}
		return value;
	}
	
	public boolean getBoolean( String key ) {
		return getBoolean( key, false );
	}
	
	/**
	 * Only "true" in any letter case gives true, so "yes" or "1" give false; the default applies
	 * only when the key is absent.
	 */
	public boolean getBoolean( String key, boolean defaultValue ) {
		String value = getString( key );
		if( value != null ) {
			if( "true".equalsIgnoreCase( value ) ) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return defaultValue;
		}
	}
	
	public String toString() {
		return entries.toString();
	}
	
	public java.util.Enumeration keys() {
		return entries.keys();
	}
	
	public void clear() {
		entries.clear();
	}
	
	public int size() {
		return entries.size();
	}
	
	static final class BytesHolder {
		
		private byte[] bytes;
		
		BytesHolder( byte[] value ) {
			bytes = value;
		}
		
		public final byte[] getBytes() {
			return bytes;
		}
		
	}
	
	static final class MatrixHolder {
		
		private byte[][] matrix;
		
		MatrixHolder( byte[][] value ) {
			matrix = value;
		}
		
		public final byte[][] getMatrix() {
			return matrix;
		}
		
	}
	
}
