/*
 * Carries the data of one sponsorship as a plain bean. It records who is sponsored and by whom, a
 * token, an expiry date, retry counters, flags, URLs, QR code bytes, arrays of failed face and
 * voice data, and links to an application, a policy and a tenant. It extends RestResource for the
 * href, id and permissions. Each accessor reads or writes a single field without checks, and
 * nothing ties fields to one another, so keeping counters, flags and dates consistent is left to
 * the caller.
 */
package com.qualevik.identityx.rest.model.pojo;

import com.qualevik.identityx.rest.model.def.SponsorshipStatusEnum;
import com.qualevik.identityx.rest.model.support.FailedFaceData;
import com.qualevik.identityx.rest.model.support.FailedVoiceData;

import java.util.Date;

/**
 * No constructor is declared, so the default constructor leaves every field null, including the
 * inherited ones.
 */
public class Sponsorship extends RestResource {

	/**
	 * Its constants have the same names as SponsorType's constants, but it is a separate enum, so
	 * a value of one type is not a value of the other.
	 */
	public enum SponsorshipTypeEnum { USER, AUTHENTICATOR }

	private String registrationId;
	private String userId;
	private String authenticationRequestId;
	private String sponsorUserId;
	/**
	 * The type stays null until it is set; no default between USER and AUTHENTICATOR is chosen
	 * here.
	 */
	private SponsorshipTypeEnum type;
	private String sponsorshipToken;
	/**
	 * Expiration and the other Date fields keep the caller's mutable Date object rather than a
	 * copy, and nothing here compares them with the current time.
	 */
	private Date expiration;
	/**
	 * Nothing here keeps availableRetries within totalRetriesAllowed, and null, zero and negative
	 * values are all stored as given.
	 */
	private Long availableRetries;
	private SponsorshipStatusEnum status;
	/**
	 * This field holds a Date, which is read and written through getSponsorship and
	 * setSponsorship.
	 */
	private Date sponsorship;
	private Long totalRetriesAllowed;
	/**
	 * The flags are Boolean wrappers, so each has three states: null when never set, true or
	 * false. A caller that unboxes one must handle null first or get a NullPointerException.
	 */
	private Boolean createRegistrationEnabled;
	private Date sponsorshipLastVerified;
	private Boolean certificateCreated;
	private String clientApplicationIdentifier;
	private Date created;
	/**
	 * The QR code is held as the given byte array, not copied.
	 */
	private byte[] qrCode;
	private Boolean sponsorshipCompleted;
	private Boolean notificationSent;
	private String notificationURL;
	private Boolean generateProfileId;
	private String termsURL;
	private String authenticationGatewayURL;
	private String rpsaURL;
	/**
	 * The three failed-data arrays are stored as given, so each may be null, empty or hold
	 * duplicate entries.
	 */
	private FailedFaceData[] failedFace;
	private FailedVoiceData[] failedVoiceTextDependent;
	private FailedVoiceData[] failedVoiceTextPromptedDigits;
	private Boolean totpAuthenticatorSponsorship;

	/**
	 * Linked resources are held by reference only, and this class does not check that the
	 * application, policy and tenant belong together.
	 */
	private Application application;
	private Policy policy;
	private Tenant tenant;

	public String getRegistrationId() {
		return registrationId;
	}
	public void setRegistrationId(String registrationId) {
		this.registrationId = registrationId;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getAuthenticationRequestId() {
		return authenticationRequestId;
	}
	public void setAuthenticationRequestId(String authenticationRequestId) {
		this.authenticationRequestId = authenticationRequestId;
	}
	public String getSponsorUserId() {
		return sponsorUserId;
	}
	public void setSponsorUserId(String sponsorUserId) {
		this.sponsorUserId = sponsorUserId;
	}
	public SponsorshipTypeEnum getType() {
		return type;
	}
	public void setType(SponsorshipTypeEnum type) {
		this.type = type;
	}
	public String getSponsorshipToken() {
		return sponsorshipToken;
	}
	public void setSponsorshipToken(String sponsorshipToken) {
		this.sponsorshipToken = sponsorshipToken;
	}
	public Date getExpiration() {
		return expiration;
	}
	/**
	 * The parameter is named expirationDate but is stored unchanged in expiration; the other Date
	 * setters follow the same pattern.
	 */
	public void setExpiration(Date expirationDate) {
		this.expiration = expirationDate;
	}
	public Long getAvailableRetries() {
		return availableRetries;
	}
	public void setAvailableRetries(Long availableRetries) {
		this.availableRetries = availableRetries;
	}
	public SponsorshipStatusEnum getStatus() {
		return status;
	}
	public void setStatus(SponsorshipStatusEnum status) {
		this.status = status;
	}
	public Date getSponsorship() {
		return sponsorship;
	}
	public void setSponsorship(Date sponsorshipDate) {
		this.sponsorship = sponsorshipDate;
	}
	public Long getTotalRetriesAllowed() {
		return totalRetriesAllowed;
	}
	public void setTotalRetriesAllowed(Long totalRetriesAllowed) {
		this.totalRetriesAllowed = totalRetriesAllowed;
	}
	public Boolean getCreateRegistrationEnabled() {
		return createRegistrationEnabled;
	}
	public void setCreateRegistrationEnabled(Boolean createRegistrationEnabled) {
		this.createRegistrationEnabled = createRegistrationEnabled;
	}
	public Date getSponsorshipLastVerified() {
		return sponsorshipLastVerified;
	}
	public void setSponsorshipLastVerified(Date sponsorshipLastVerifiedDate) {
		this.sponsorshipLastVerified = sponsorshipLastVerifiedDate;
	}
	public Boolean getCertificateCreated() {
		return certificateCreated;
	}
	public void setCertificateCreated(Boolean certificateCreated) {
		this.certificateCreated = certificateCreated;
	}
	public String getClientApplicationIdentifier() {
		return clientApplicationIdentifier;
	}
	public void setClientApplicationIdentifier(String clientApplicationIdentifier) {
		this.clientApplicationIdentifier = clientApplicationIdentifier;
	}
	public Date getCreated() {
		return created;
	}
	public void setCreated(Date createdDate) {
		this.created = createdDate;
	}
	/**
	 * Returns the stored array itself, so changes made by the caller alter this object's QR code.
	 */
	public byte[] getQrCode() {
		return qrCode;
	}
	public void setQrCode(byte[] qrCode) {
		this.qrCode = qrCode;
	}
	public Boolean getSponsorshipCompleted() {
		return sponsorshipCompleted;
	}
	public void setSponsorshipCompleted(Boolean sponsorshipCompleted) {
		this.sponsorshipCompleted = sponsorshipCompleted;
	}
	public Boolean getNotificationSent() {
		return notificationSent;
	}
	public void setNotificationSent(Boolean notificationSent) {
		this.notificationSent = notificationSent;
	}
	public String getNotificationURL() {
		return notificationURL;
	}
	public void setNotificationURL(String notificationURL) {
		this.notificationURL = notificationURL;
	}
	public Boolean getGenerateProfileId() {
		return generateProfileId;
	}
	public void setGenerateProfileId(Boolean generateProfileId) {
		this.generateProfileId = generateProfileId;
	}
	public String getTermsURL() {
		return termsURL;
	}
	public void setTermsURL(String termsURL) {
		this.termsURL = termsURL;
	}
	public Application getApplication() {
		return application;
	}
	public void setApplication(Application application) {
		this.application = application;
	}
	public Policy getPolicy() {
		return policy;
	}
	public void setPolicy(Policy policy) {
		this.policy = policy;
	}
	public Tenant getTenant() {
		return tenant;
	}
	public void setTenant(Tenant tenant) {
		this.tenant = tenant;
	}
	public String getAuthenticationGatewayURL() {
		return authenticationGatewayURL;
	}
	public void setAuthenticationGatewayURL(String authenticationGatewayURL) {
		this.authenticationGatewayURL = authenticationGatewayURL;
	}
	public String getRpsaURL() {
		return rpsaURL;
	}
	public void setRpsaURL(String rpsaURL) {
		this.rpsaURL = rpsaURL;
	}
	public FailedFaceData[] getFailedFace() {
		return failedFace;
	}
	/**
	 * Stores the face array in failedFace even though the parameter name differs, with no copy or
	 * filtering.
	 */
	public void setFailedFace(FailedFaceData[] face) {
		this.failedFace = face;
	}
	public FailedVoiceData[] getFailedVoiceTextDependent() {
		return failedVoiceTextDependent;
	}
	/**
	 * The voice setters take parameters named voiceSamples and voiceDigits and store them as given
	 * in the text-dependent and prompted-digits fields respectively.
	 */
	public void setFailedVoiceTextDependent(FailedVoiceData[] voiceSamples) {
		this.failedVoiceTextDependent = voiceSamples;
	}
	public FailedVoiceData[] getFailedVoiceTextPromptedDigits() {
		return failedVoiceTextPromptedDigits;
	}
	public void setFailedVoiceTextPromptedDigits(FailedVoiceData[] voiceDigits) {
		this.failedVoiceTextPromptedDigits = voiceDigits;
	}
	public Boolean getTotpAuthenticatorSponsorship() {
		return totpAuthenticatorSponsorship;
	}
	/**
	 * Null, true and false are all stored as given, and null is not turned into false.
	 */
	public void setTotpAuthenticatorSponsorship(Boolean totpAuthenticatorSponsorship) {
		this.totpAuthenticatorSponsorship = totpAuthenticatorSponsorship;
	}
}
