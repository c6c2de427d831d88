/*
 * Maps each sponsorship type between its rest name and its idx name, and toString gives the rest
 * name.
 */
package com.qualevik.identityx.rest.model.pojo;

public enum SponsorType {

	AUTHENTICATOR ("AUTHENTICATOR", "DEVICELIFECYCLE"),
    USER ("USER", "IDENTITYXENROLL");

	private String restName;
	private String idxName;

	@Override
	public String toString() {
		return getRestName();
	}

	SponsorType(String restName, String idxName) {
        this.restName = restName;
        this.idxName = idxName;
    }

	/**
	 * Both static lookups match literal strings, not the constants' fields, so the setters never
	 * change what they return. An unknown name throws IllegalArgumentException, and a null name
	 * throws NullPointerException from the String switch. For example, "USER" gives
	 * "IDENTITYXENROLL".
	 */
	public static String toIdentityXName(String restSponsoshipTypeName) {
		switch (restSponsoshipTypeName) {
			case "USER" :
				return "IDENTITYXENROLL";
			case "AUTHENTICATOR" :
				return "DEVICELIFECYCLE";
			default:
				throw new IllegalArgumentException("No such sponsorship type: " + restSponsoshipTypeName);
		}
	}

	public static String fromIdentityXName(String identityXSponsoshipTypeName) {
		switch (identityXSponsoshipTypeName) {
			case "IDENTITYXENROLL":
				return "USER";
			case "DEVICELIFECYCLE":
				return "AUTHENTICATOR";
			default:
				throw new IllegalArgumentException("No such IdentityX sponsorship type: " + identityXSponsoshipTypeName);
		}
	}

	public String getRestName() { return restName; }

	/**
	 * Each constant is one shared instance, so a change here is seen by every user of that
	 * constant and also changes its toString.
	 */
	public void setRestName(String restName) {
		this.restName = restName;
	}

	public String getIdxName() { return idxName; }

	public void setIdxName(String idxName) {
		this.idxName = idxName;
	}

}
