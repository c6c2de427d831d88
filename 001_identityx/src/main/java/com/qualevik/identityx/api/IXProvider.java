package com.qualevik.identityx.api;

/**
 *<p>
 * This class provides information about service providers.
 *</p>
 */
public class IXProvider implements Comparable {
	
	private String identifier, name;
	private byte[] icon;
	
	IXProvider( IXResponse response ) {
		// Set the provider info
		identifier = response.getProviderIdentifier();
		name = response.getProviderName();
		icon = response.getProviderIcon();
	}
	
	public String getIdentifier() {
		return identifier;
	}
	
	public String getName() {
		return name;
	}
	
	public byte[] getIcon() {
		return icon;
	}
	
	/**
	 * Orders providers by name only, so two providers with equal names compare as 0.
	 */
	public int compareTo( Object o ) {
		IXProvider provider = (IXProvider) o;
		return name.compareTo( provider.getName() );
	}
	
}
