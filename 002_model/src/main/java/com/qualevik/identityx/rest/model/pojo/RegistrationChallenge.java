/*
 * Holds the state of one registration challenge as a plain bean. It keeps text payloads for the
 * fido registration and w3c make-credential request and response pairs, a status, TLS binding
 * values, a result code and message, timestamps, and links to related model objects. It extends
 * RestResource, so each instance also carries the href, id and allowed permissions kept there.
 * Each accessor only reads or writes its own field, with no checks and no coupling between fields.
 * Callers decide which fields to fill and in what order, and any field left unset stays null.
 */
package com.qualevik.identityx.rest.model.pojo;

import com.qualevik.identityx.rest.model.def.RegistrationChallengeStatusEnum;
import com.qualevik.identityx.rest.model.support.RegistrationChallengeAuthDataItem;

import java.util.Date;

public class RegistrationChallenge extends RestResource {

	private String challenge;
	private String fidoRegistrationRequest;
	private String fidoRegistrationResponse;
	private String w3cMakeCredentialRequest;
	private String w3cMakeCredentialResponse;
	/**
	 * Status stays null until setStatus is called; no default value is assigned here.
	 */
	private RegistrationChallengeStatusEnum status;
	/**
	 * The byte array fields are stored and returned as the same array object, not copied, so a
	 * caller that later changes the array also changes this object's data.
	 */
	private byte[] tlsCertificate;
	private String tlsUnique;
	private byte[] cidPublicKey;
	private String serverData;
	/**
	 * Wrapper types are used here, so null means the value was never set, which is different from
	 * zero.
	 */
	private Long fidoResponseCode;
	private String fidoResponseMsg;
	/**
	 * The three Date fields keep the caller's own Date object, and Date is mutable, so later
	 * changes to that object show through the getters.
	 */
	private Date created;
	private Date updated;
	private Date archived;
	private String relyingPartyUsername;
	private String sponsorshipToken;
	private Version upv;
	private Long adosFailedAttemptsLimit;
	private String deviceStatus;

	/**
	 * The fields from here on link to other model objects by reference only, and nothing in this
	 * class checks that they agree with each other or with the href.
	 */
	private Tenant tenant;
	private ChannelBinding channelBinding;
	/**
	 * The array is kept exactly as given, so it may be null, empty or hold duplicate items, since
	 * the setter does not check it.
	 */
	private RegistrationChallengeAuthDataItem[] authenticationData;
	private Registration registration;
	private Policy policy;

	/**
	 * The no-argument constructor leaves every field null, including the inherited href, id and
	 * allowed permissions.
	 */
	public RegistrationChallenge() {

	}

	/**
	 * Sets only the inherited href through setHref, and every other field stays null until its
	 * setter is called.
	 */
	public RegistrationChallenge(String href) {
		setHref(href);
	}

	public String getChallenge() {
		return challenge;
	}

	public void setChallenge(String challenge) {
		this.challenge = challenge;
	}

	public String getFidoRegistrationRequest() {
		return fidoRegistrationRequest;
	}

	public void setFidoRegistrationRequest(String fidoRegistrationRequest) {
		this.fidoRegistrationRequest = fidoRegistrationRequest;
	}

	public String getFidoRegistrationResponse() {
		return fidoRegistrationResponse;
	}

	public void setFidoRegistrationResponse(String fidoRegistrationResponse) {
		this.fidoRegistrationResponse = fidoRegistrationResponse;
	}

	public RegistrationChallengeStatusEnum getStatus() {
		return status;
	}

	public void setStatus(RegistrationChallengeStatusEnum status) {
		this.status = status;
	}

	public byte[] getTlsCertificate() {
		return tlsCertificate;
	}

	public void setTlsCertificate(byte[] tlsCertificate) {
		this.tlsCertificate = tlsCertificate;
	}

	public String getTlsUnique() {
		return tlsUnique;
	}

	public void setTlsUnique(String tlsUnique) {
		this.tlsUnique = tlsUnique;
	}

	public byte[] getCidPublicKey() {
		return cidPublicKey;
	}

	public void setCidPublicKey(byte[] cidPublicKey) {
		this.cidPublicKey = cidPublicKey;
	}

	public String getServerData() {
		return serverData;
	}

	public void setServerData(String serverData) {
		this.serverData = serverData;
	}

	public Long getFidoResponseCode() {
		return fidoResponseCode;
	}

	public void setFidoResponseCode(Long fidoResponseCode) {
		this.fidoResponseCode = fidoResponseCode;
	}

	public String getFidoResponseMsg() {
		return fidoResponseMsg;
	}

	public void setFidoResponseMsg(String fidoResponseMsg) {
		this.fidoResponseMsg = fidoResponseMsg;
	}
	public Date getCreated() {
		return created;
	}

	public void setCreated(Date createdDate) {
		this.created = createdDate;
	}

	public Date getUpdated() {
		return updated;
	}

	public void setUpdated(Date updatedDate) {
		this.updated = updatedDate;
	}

	public void setArchived(Date archivedDate) {
		this.archived = archivedDate;
	}

	public Date getArchived() {
		return archived;
	}

	public void setRegistration(Registration registration) {
		this.registration = registration;
	}

	public Registration getRegistration() {
		return registration;
	}

	public Policy getPolicy() {
		return policy;
	}

	public void setPolicy(Policy policy) {
		this.policy = policy;
	}

	public ChannelBinding getChannelBinding() {
		return channelBinding;
	}

	public void setChannelBinding(ChannelBinding channelBinding) {
		this.channelBinding = channelBinding;
	}

	public Tenant getTenant() {
		return tenant;
	}

	public void setTenant(Tenant tenant) {
		this.tenant = tenant;
	}

	public String getW3cMakeCredentialRequest() {
		return w3cMakeCredentialRequest;
	}

	public void setW3cMakeCredentialRequest(String w3cMakeCredentialRequest) {
		this.w3cMakeCredentialRequest = w3cMakeCredentialRequest;
	}

	public String getW3cMakeCredentialResponse() {
		return w3cMakeCredentialResponse;
	}

	public void setW3cMakeCredentialResponse(String w3cMakeCredentialResponse) {
		this.w3cMakeCredentialResponse = w3cMakeCredentialResponse;
	}

	public String getRelyingPartyUsername() {
		return relyingPartyUsername;
	}

	public void setRelyingPartyUsername(String relyingPartyUsername) {
		this.relyingPartyUsername = relyingPartyUsername;
	}

	public String getDeviceStatus() {
		return deviceStatus;
	}

	public void setDeviceStatus(String deviceStatus) {
		this.deviceStatus = deviceStatus;
	}

	public String getSponsorshipToken() {
		return sponsorshipToken;
	}

	public void setSponsorshipToken(String sponsorshipToken) {
		this.sponsorshipToken = sponsorshipToken;
	}

	public Version getUpv() {
		return upv;
	}

	public void setUpv(Version upv) {
		this.upv = upv;
	}

	/**
	 * Returns the same array that the setter received, not a copy.
	 */
	public RegistrationChallengeAuthDataItem[] getAuthenticationData() {
		return authenticationData;
	}

	public void setAuthenticationData(RegistrationChallengeAuthDataItem[] authenticationData) {
		this.authenticationData = authenticationData;
	}

	public Long getAdosFailedAttemptsLimit() {
		return adosFailedAttemptsLimit;
	}

	/**
	 * Stored as given with no range check, so null, zero and negative limits are all kept
	 * unchanged.
	 */
	public void setAdosFailedAttemptsLimit(Long adosFailedAttemptsLimit) {
		this.adosFailedAttemptsLimit = adosFailedAttemptsLimit;
	}
}
