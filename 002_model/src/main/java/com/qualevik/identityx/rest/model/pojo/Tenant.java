/*
 * Holds one tenant record as a mutable bean that extends RestResource, with getters and setters
 * that store and return values unchanged. It declares two constructors: an empty one, and one that
 * passes an href string up to RestResource. The three key label fields only hold strings, and
 * nothing here resolves them.
 */
package com.qualevik.identityx.rest.model.pojo;

import com.qualevik.identityx.rest.model.def.TenantStatusEnum;

import java.util.Date;

public class Tenant extends RestResource {

	private String name;
	private TenantStatusEnum status;
	private String domainId;
	private Date created;
	private Date updated;
	private Date archived;
	private String privateInfoKeyLabel;
	private String databaseMACKeyLabel;
	private String keyEncryptionKeyLabel;
	/**
	 * Boxed Boolean: null when never set, which differs from false, and unboxing that null throws
	 * NullPointerException.
	 */
	private Boolean onboarding;
	private String onboardingAdditionalLiveness;
	private String authenticationModalities;
	private Long sessionExpirationTimeMin;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public TenantStatusEnum getStatus() {
		return status;
	}

	public void setStatus(TenantStatusEnum status) {
		this.status = status;
	}

	public Date getCreated() {
		return created;
	}

	/**
	 * Keeps the caller's Date reference, so later mutation of that Date shows up here; the same
	 * holds for the updated and archived setters.
	 */
	public void setCreated(Date createdDate) {
		this.created = createdDate;
	}

	public Date getUpdated() {
		return updated;
	}

	public void setUpdated(Date updatedDate) {
		this.updated = updatedDate;
	}

	public Date getArchived() {
		return archived;
	}

	public void setArchived(Date archivedDate) {
		this.archived = archivedDate;
	}

	public String getDomainId() {
		return domainId;
	}

	public void setDomainId(String domainId) {
		this.domainId = domainId;
	}

	public String getPrivateInfoKeyLabel() {
		return privateInfoKeyLabel;
	}

	public void setPrivateInfoKeyLabel(String privateInfoKeyLabel) {
		this.privateInfoKeyLabel = privateInfoKeyLabel;
	}

	public String getDatabaseMACKeyLabel() {
		return databaseMACKeyLabel;
	}

	public void setDatabaseMACKeyLabel(String databaseMACKeyLabel) {
		this.databaseMACKeyLabel = databaseMACKeyLabel;
	}

	public String getKeyEncryptionKeyLabel() {
		return keyEncryptionKeyLabel;
	}

	public void setKeyEncryptionKeyLabel(String keyEncryptionKeyLabel) {
		this.keyEncryptionKeyLabel = keyEncryptionKeyLabel;
	}

	public Boolean getOnboarding() {
		return onboarding;
	}

	public void setOnboarding(Boolean onboarding) {
		this.onboarding = onboarding;
	}

	public String getOnboardingAdditionalLiveness() {
		return onboardingAdditionalLiveness;
	}

	public void setOnboardingAdditionalLiveness(String onboardingAdditionalLiveness) {
		this.onboardingAdditionalLiveness = onboardingAdditionalLiveness;
	}

	public Long getSessionExpirationTimeMin() {
		return sessionExpirationTimeMin;
	}

	public void setSessionExpirationTimeMin(Long sessionExpirationTimeMin) {
		this.sessionExpirationTimeMin = sessionExpirationTimeMin;
	}

	/**
	 * Has to be written out because declaring the href constructor below removes the implicit
	 * default one, and code that builds an empty Tenant and fills it through setters relies on
	 * this constructor.
	 */
	public Tenant() {
		super();
	}
	
	/**
	 * Forwards href to RestResource and sets none of this class's fields, so all of them stay null
	 * until their setters run.
	 */
	public Tenant(String href) {
		super(href);
	}

	public String getAuthenticationModalities() {
		return authenticationModalities;
	}

	public void setAuthenticationModalities(String authenticationModalities) {
		this.authenticationModalities = authenticationModalities;
	}

}
