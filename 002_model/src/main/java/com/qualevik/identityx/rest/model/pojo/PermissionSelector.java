/*
 * Holds the scope part of a permission: a selector type name and an optional resource whose href
 * names a tenant or application. toString renders it as "*" for GENERIC, or otherwise as a prefix
 * from selectorTypes. When a resource is set, the prefix is followed by the entity name and the
 * final href segment in parentheses.
 */
package com.qualevik.identityx.rest.model.pojo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PermissionSelector {

	public static enum SelectorNamesEnum {
		WITHIN, GENERIC, WITHIN_CURRENT_USER, WITHIN_CURRENT_INSTANCE
	}

	private String selectorType = null;
	private RestResource resource = null;
	
	/**
	 * Keys are the enum names that setSelectorType accepts; values are the prefixes that toString
	 * prints.
	 */
	protected static final Map<String, String> selectorTypes;
	static {
		Map<String, String> aMap = new HashMap<String, String>();
		aMap.put(SelectorNamesEnum.WITHIN.toString(), "__Within");
		aMap.put(SelectorNamesEnum.WITHIN_CURRENT_USER.toString(), "__WithinCurrentUser");
		aMap.put(SelectorNamesEnum.WITHIN_CURRENT_INSTANCE.toString(), "__WithinCurrentInstance");
		aMap.put(SelectorNamesEnum.GENERIC.toString(), "*");
		selectorTypes = Collections.unmodifiableMap(aMap);
	}
	
	/**
	 * Maps the second-to-last href segment to the entity name written in the selector text; only
	 * these two collections pass the checks.
	 */
	protected static final Map<String, String> selectorEntities;
	static {
		Map<String, String> aMap = new HashMap<String, String>();
		aMap.put("tenants", "Tenant");
		aMap.put("applications", "Application");
		selectorEntities = Collections.unmodifiableMap(aMap);
	}

	public PermissionSelector() {
		this.selectorType = SelectorNamesEnum.GENERIC.toString();
	}
	
	/**
	 * Splits the href on "/" and requires at least three pieces, with "tenants" or "applications"
	 * second from last; "/tenants/abc" splits to "", "tenants", "abc" and passes. The result is a
	 * WITHIN selector over a new RestResource built from that href.
	 */
	public PermissionSelector(RestResource restResource) {
		if(restResource == null || (restResource != null && restResource.getHref() == null)) {
			throw new IllegalArgumentException();
		}
		String[] hrefSplit = restResource.getHref().split("/") ; 
		
		if(hrefSplit.length < 3) {
			throw new IllegalArgumentException("Bad href");
		}
		
		String entityType = hrefSplit[hrefSplit.length - 2];
		if(!this.selectorEntities.keySet().contains(entityType)) {
			throw new IllegalArgumentException("Entity type not allowed or bad href");
		}
		
		this.selectorType = SelectorNamesEnum.WITHIN.toString();
		this.resource = new RestResource(restResource.getHref());
	}
	
	public String getSelectorType() {
		return selectorType;
	}

	/**
	 * Accepts only the enum names, not the prefixes, so "WITHIN" is valid and "__Within" throws;
	 * null also throws because the map holds no null key.
	 */
	public void setSelectorType(String selectorType) {
		if(this.selectorTypes.containsKey(selectorType)) {
			this.selectorType = selectorType;
		} else {
			throw new IllegalArgumentException("A value of " + selectorType + " is invalid");
		}
	}

	public RestResource getResource() {
		return resource;
	}

	public void setResource(RestResource resource) {
		this.resource = resource;
	}
	
	@Override
	public String toString() {
		
		if(this.selectorType.equals(SelectorNamesEnum.GENERIC.toString())) {
			return this.selectorTypes.get(SelectorNamesEnum.GENERIC.toString());
		}
			
		if(!this.selectorTypes.keySet().contains(this.selectorType)) {
			throw new IllegalStateException();
		}
			
		// WITHIN requires a resource; the other non-generic types print their bare prefix when
		// none is set, for example "__WithinCurrentUser".
		if(this.selectorType.equals(SelectorNamesEnum.WITHIN.toString()) && (this.resource == null || resource.getHref() == null)) {
			throw new IllegalStateException();
		}
			
		if(this.resource == null || resource.getHref() == null) {
			return this.selectorTypes.get(this.selectorType);
		} 
							
		String[] hrefSplit = resource.getHref().split("/") ; 
					
		if(hrefSplit.length < 3) {
			throw new IllegalStateException();
		}
			
		String entityType = hrefSplit[hrefSplit.length - 2];
		if(!this.selectorEntities.keySet().contains(entityType)) {
			throw new IllegalStateException();
		}
							
		String entityIndex = hrefSplit[hrefSplit.length - 1];
					
		// For href "/tenants/abc" with WITHIN this gives "__WithinTenant(abc)".
		return this.selectorTypes.get(this.selectorType) + this.selectorEntities.get(entityType) + "(" + entityIndex + ")";
	}
}
