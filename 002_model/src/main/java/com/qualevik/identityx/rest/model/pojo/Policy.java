/*
 * Carries one policy as a REST resource: identifiers and description, retry and time-to-live
 * settings, type and status, timestamps, nested sub-policies, and links to its application, tenant
 * and authentication requests. Every accessor reads or writes a field directly, with no checks or
 * derived values. All validation and defaults therefore belong to the code that fills or reads the
 * object.
 */
package com.qualevik.identityx.rest.model.pojo;

import com.qualevik.identityx.rest.model.def.PolicyStatusEnum;
import com.qualevik.identityx.rest.model.support.LegacyAuthenticationPolicy;

import java.util.Date;

public class Policy extends RestResource {

	/**
	 * Only the enum names are defined here, so code that parses or compares a type must match
	 * these exact constants.
	 */
	public enum PolicyTypeEnum {
		IE, IA, FR, FA, FO, WR, WA, RA, RE, OP, TO
	}

	private String policyId;
	private String description;
	/**
	 * Numeric settings are boxed, so each can be null when not supplied; the no-arg constructor
	 * leaves every field null.
	 */
	private Integer otpRetryAttempts;
	private String otpConfiguration;
	private Integer retryAttempts;
	/**
	 * The Date setters keep the caller's Date object itself, so changing that object later changes
	 * the value this policy reports.
	 */
	private Date updated;
	private Date created;
	private Date archived;
	private Long timeToLive;
	private PolicyTypeEnum type;
	private PolicyStatusEnum status;
	private LegacyAuthenticationPolicy legacyAuthenticationPolicy;
	private ActivityDefinition activityDefinition;
	/**
	 * Typed as Object, so any structure can be stored here; this field and scripts have only
	 * deprecated accessors.
	 */
	private Object factorsDefinition;
	private Object scripts;
	private FIDOPolicy fidoPolicy;
	private OtpPolicy otpPolicy;
	private CredentialExtensions credentialExtensions;
	private W3CPolicy w3cPolicy;
	private Application application;
	private Tenant tenant;
	private RestCollection<AuthenticationRequest> authenticationRequests;

	public Policy() {
	}

	/**
	 * Passes the href to the RestResource constructor and leaves every Policy field null.
	 */
	public Policy(String href) {
		super(href);
	}

	public Integer getOtpRetryAttempts() {
		return otpRetryAttempts;
	}

	public void setOtpRetryAttempts(Integer otpRetryAttempts) {
		this.otpRetryAttempts = otpRetryAttempts;
	}

	public String getOtpConfiguration() {
		return otpConfiguration;
	}

	public void setOtpConfiguration(String otpConfiguration) {
		this.otpConfiguration = otpConfiguration;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPolicyId() {
		return policyId;
	}

	public void setPolicyId(String policyId) {
		this.policyId = policyId;
	}

	public Integer getRetryAttempts() {
		return retryAttempts;
	}

	public void setRetryAttempts(Integer retryAttempts) {
		this.retryAttempts = retryAttempts;
	}

	/**
	 * Long rather than long, so a missing time-to-live stays null instead of reading as zero.
	 */
	public Long getTimeToLive() {
		return timeToLive;
	}

	public void setTimeToLive(Long timeToLive) {
		this.timeToLive = timeToLive;
	}

	public Date getUpdated() {
		return updated;
	}

	public void setUpdated(Date updatedDate) {
		this.updated = updatedDate;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date createdDate) {
		this.created = createdDate;
	}

	public Date getArchived() {
		return archived;
	}

	public void setArchived(Date archiveDate) {
		this.archived = archiveDate;
	}

	public PolicyTypeEnum getType() {
		return type;
	}

	public void setType(PolicyTypeEnum type) {
		this.type = type;
	}

	public PolicyStatusEnum getStatus() {
		return status;
	}

	public void setStatus(PolicyStatusEnum status) {
		this.status = status;
	}

	public LegacyAuthenticationPolicy getLegacyAuthenticationPolicy() {
		return legacyAuthenticationPolicy;
	}

	public void setLegacyAuthenticationPolicy(LegacyAuthenticationPolicy legacyAuthenticationPolicy) {
		this.legacyAuthenticationPolicy = legacyAuthenticationPolicy;
	}

	public ActivityDefinition getActivityDefinition() {
		return activityDefinition;
	}

	public void setActivityDefinition(ActivityDefinition activityDefinition) {
		this.activityDefinition = activityDefinition;
	}

	/**
	 * Deprecated together with setFactorsDefinition and the scripts accessors, yet each of them
	 * still reads or writes its field directly.
	 */
	@Deprecated
	public Object getFactorsDefinition() {
		return factorsDefinition;
	}

	@Deprecated
	public void setFactorsDefinition(Object factorsDefinition) {
		this.factorsDefinition = factorsDefinition;
	}

	@Deprecated
	public Object getScripts() {
		return scripts;
	}

	@Deprecated
	public void setScripts(Object scripts) {
		this.scripts = scripts;
	}

	/**
	 * Each nested sub-policy getter returns the stored object itself, so edits made through it
	 * change this policy.
	 */
	public FIDOPolicy getFidoPolicy() {
		return fidoPolicy;
	}

	public void setFidoPolicy(FIDOPolicy fidoPolicy) {
		this.fidoPolicy = fidoPolicy;
	}
	
	public Application getApplication() {
		return application;
	}

	public void setApplication(Application application) {
		this.application = application;
	}

	public Tenant getTenant() {
		return tenant;
	}

	public void setTenant(Tenant tenant) {
		this.tenant = tenant;
	}

	public RestCollection<AuthenticationRequest> getAuthenticationRequests() {
		return authenticationRequests;
	}

	public void setAuthenticationRequests(RestCollection<AuthenticationRequest> authenticationRequests) {
		this.authenticationRequests = authenticationRequests;
	}

	public CredentialExtensions getCredentialExtensions() {
		return credentialExtensions;
	}

	public void setCredentialExtensions(CredentialExtensions credentialExtensions) {
		this.credentialExtensions = credentialExtensions;
	}

	public W3CPolicy getW3cPolicy() {
		return w3cPolicy;
	}

	public void setW3cPolicy(W3CPolicy w3cPolicy) {
		this.w3cPolicy = w3cPolicy;
	}

	public OtpPolicy getOtpPolicy() {
		return otpPolicy;
	}

	public void setOtpPolicy(OtpPolicy otpPolicy) {
		this.otpPolicy = otpPolicy;
	}

}
