/*
 * Holds one user record as a plain data object: profile and contact strings, enrollment flags,
 * biometric and secret-question data, per-channel lockout counters and dates, and links to related
 * resources. Every accessor reads or writes a single field directly, with no validation,
 * defaulting or cross-field checks, so any combination of values can be set in any order. All
 * flags, counters and dates use wrapper or reference types and start as null until a setter runs.
 * The two constructors only delegate to RestResource.
 */
package com.qualevik.identityx.rest.model.pojo;

import com.qualevik.identityx.rest.model.def.UserStatusEnum;
import com.qualevik.identityx.rest.model.support.FaceData;
import com.qualevik.identityx.rest.model.support.SecretQuestion;
import com.qualevik.identityx.rest.model.support.VoiceData;

import java.util.Date;

/**
 * Extends RestResource; the href given to the one-argument constructor is handed to RestResource
 * and is not kept in any field declared here.
 */
public class User extends RestResource {

	/**
	 * Plain string with no format or uniqueness check here; setUserId accepts null or empty values
	 * as given.
	 */
	private String userId;
	private String externalName;
	private String email;
	private String firstName;
	private String lastName;
	private String middleName;
	private String prefix;
	private String suffix;
	private String primaryPhone;
	private String primaryPhoneCountryCode;
	private String alternatePhone;
	private String alternatePhoneCountryCode;
	private String addressLine1;
	private String addressLine2;
	private String city;
	private String state;
	private String postalCode;
	private String country;
	/**
	 * The three Date fields archived, created and updated change only through their setters;
	 * nothing here fills created or updated automatically, so they stay null on a newly built
	 * User.
	 */
	private Date archived;
	private Date created;
	private Date updated;
	private String language;
	
	private String speakerId;

	private String pin;

	/**
	 * A single FaceData object, unlike the two voice fields below, which hold arrays.
	 */
	private FaceData face;
	
	/**
	 * Arrays are stored by reference: setVoiceTextDependent keeps the caller's array and
	 * getVoiceTextDependent returns that same array, so edits to its elements after the call show
	 * through this object.
	 */
	private VoiceData[] voiceTextDependent;
	
	private VoiceData[] voiceTextPromptedDigits;
	
	private SecretQuestion[] secretQuestion;
	
	/**
	 * Boolean wrappers, so each flag has three states: true, false and null for never set. Testing
	 * one in a plain if or unboxing it to boolean throws NullPointerException when it is null, so
	 * check for null first.
	 */
	private Boolean pinEnrolled;
	private Boolean faceEnrolled;
	private Boolean voiceEnrolled;
	private Boolean voiceDigitsEnrolled;
	private Boolean keystrokesEnrolled;

	private UserStatusEnum status;
	/**
	 * Long rather than long, so a count that was never set reads as null, not 0; arithmetic such
	 * as count + 1 on a null value throws NullPointerException.
	 */
	private Long failedVerificationCount;
	private Long accountUnlockedCount;
	/**
	 * Stored exactly as set; this class never compares it to the current time, so whether the
	 * account is locked is decided by whoever reads it.
	 */
	private Date lockedUntil;
	
	// For OTP lockout management
	private Long otpFailedAttempts;
	/**
	 * Each lockout group below has the same shape: a failed-attempt count, an unlock count and a
	 * locked-until date. The three values are independent fields, so a setter for one never resets
	 * or updates the others; keeping them consistent, for example clearing the date when the count
	 * is reset, is left to callers.
	 */
	private Long otpUnlockCount;
	private Date otpLockedUntilDtm;

	// For Direct OTP lockout management
	private Long directOtpFailedAttempts;
	private Long directOtpUnlockCount;
	private Date directOtpLockedUntilDtm;
	/**
	 * Separate from the lockout date above it; both are plain Dates and no ordering between them
	 * is enforced here.
	 */
	private Date nextPossibleDirectOtpDtm;
	
	// For ADOS passcode lockout management//
	private Long adosPasscodeFailedAttempts;
	private Long adosPasscodeUnlockCount;
	private Date adosPasscodeLockedUntilDtm;
	
	// For ADOS face lockout management//
	private Long adosFaceFailedAttempts;
	private Long adosFaceUnlockCount;
	private Date adosFaceLockedUntilDtm;
	
	// For ADOS voice lockout management//
	private Long adosVoiceFailedAttempts;
	private Long adosVoiceUnlockCount;
	private Date adosVoiceLockedUntilDtm;
	
	// For Keystrokes lockout management//
	private Long keystrokesFailedAttempts;
	private Long keystrokesUnlockCount;
	private Date keystrokesLockedUntilDtm;


	/**
	 * The tenant and each RestCollection are held as whole objects; a null means the link was not
	 * set, not that the collection is empty.
	 */
	private Tenant tenant;
	private RestCollection<Application> applications;
	private RestCollection<Registration> registrations;
	private RestCollection<Authenticator> authenticators;
	private RestCollection<AuthenticationRequest> authenticationRequests;
	private RestCollection<AuthenticationDataHistory> authenticationDataHistory;
	private RestCollection<RegistrationChallenge> registrationChallenges;
	private RestCollection<Sponsorship> sponsorships;
	private RestCollection<Enrollment> enrollments;
	private RestCollection<DataSample> samples;
	

	
	private Date lastActivityDtm;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String value) {
		this.userId = value;
	}

	public String getExternalName() {
		return externalName;
	}

	public void setExternalName(String value) {
		this.externalName = value;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String value) {
		this.email = value;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String value) {
		this.firstName = value;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String value) {
		this.lastName = value;
	}

	public String getMiddleName() {
		return middleName;
	}

	public void setMiddleName(String value) {
		this.middleName = value;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String value) {
		this.prefix = value;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String value) {
		this.suffix = value;
	}

	public String getPrimaryPhone() {
		return primaryPhone;
	}

	public void setPrimaryPhone(String value) {
		this.primaryPhone = value;
	}

	public String getPrimaryPhoneCountryCode() {
		return primaryPhoneCountryCode;
	}

	public void setPrimaryPhoneCountryCode(String value) {
		this.primaryPhoneCountryCode = value;
	}

	public String getAlternatePhone() {
		return alternatePhone;
	}

	public void setAlternatePhone(String value) {
		this.alternatePhone = value;
	}

	public String getAlternatePhoneCountryCode() {
		return alternatePhoneCountryCode;
	}

	public void setAlternatePhoneCountryCode(String value) {
		this.alternatePhoneCountryCode = value;
	}

	public String getAddressLine1() {
		return addressLine1;
	}

	public void setAddressLine1(String value) {
		this.addressLine1 = value;
	}

	public String getAddressLine2() {
		return addressLine2;
	}

	public void setAddressLine2(String value) {
		this.addressLine2 = value;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String value) {
		this.city = value;
	}

	public String getState() {
		return state;
	}

	public void setState(String value) {
		this.state = value;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String value) {
		this.postalCode = value;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String value) {
		this.country = value;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String value) {
		this.pin = value;
	}

	public FaceData getFace() {
		return face;
	}

	public void setFace(FaceData value) {
		this.face = value;
	}

	/**
	 * Returns the stored array itself, not a copy, and null if no array was set.
	 */
	public VoiceData[] getVoiceTextDependent() {
		return voiceTextDependent;
	}

	public void setVoiceTextDependent(VoiceData[] voiceSamples) {
		this.voiceTextDependent = voiceSamples;
	}

	public VoiceData[] getVoiceTextPromptedDigits() {
		return voiceTextPromptedDigits;
	}

	public void setVoiceTextPromptedDigits(VoiceData[] voiceDigits) {
		this.voiceTextPromptedDigits = voiceDigits;
	}

	/**
	 * May return null when the flag was never set; see the note on the flag fields.
	 */
	public Boolean getPinEnrolled() {
		return pinEnrolled;
	}

	public void setPinEnrolled(Boolean value) {
		this.pinEnrolled = value;
	}

	public Boolean getFaceEnrolled() {
		return faceEnrolled;
	}

	public void setFaceEnrolled(Boolean value) {
		this.faceEnrolled = value;
	}

	public Boolean getVoiceEnrolled() {
		return voiceEnrolled;
	}

	public void setVoiceEnrolled(Boolean value) {
		this.voiceEnrolled = value;
	}

	public Boolean getKeystrokesEnrolled() {
		return keystrokesEnrolled;
	}

	public void setKeystrokesEnrolled(Boolean value) {
		this.keystrokesEnrolled = value;
	}

	public Boolean getVoiceDigitsEnrolled() {
		return voiceDigitsEnrolled;
	}

	public void setVoiceDigitsEnrolled(Boolean value) {
		this.voiceDigitsEnrolled = value;
	}

	public Date getArchived() {
		return archived;
	}

	public void setArchived(Date value) {
		this.archived = value;
	}

	public Date getLockedUntil() {
		return lockedUntil;
	}

	public void setLockedUntil(Date value) {
		this.lockedUntil = value;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date createdDate) {
		created = createdDate;
	}

	public Date getUpdated() {
		return updated;
	}

	public void setUpdated(Date updated) {
		this.updated = updated;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String value) {
		this.language = value;
	}

	public String getSpeakerId() {
		return speakerId;
	}

	public void setSpeakerId(String speakerId) {
		this.speakerId = speakerId;
	}

	/**
	 * UserStatusEnum value or null; the setter accepts any constant, and no rules on moving from
	 * one status to another are checked here.
	 */
	public UserStatusEnum getStatus() {
		return status;
	}

	public void setStatus(UserStatusEnum status) {
		this.status = status;
	}

	public SecretQuestion[] getSecretQuestion() {
		return secretQuestion;
	}

	public void setSecretQuestion(SecretQuestion[] secretQuestion) {
		this.secretQuestion = secretQuestion;
	}

	public Long getFailedVerificationCount() {
		return failedVerificationCount;
	}

	public void setFailedVerificationCount(Long failedVerificationCount) {
		this.failedVerificationCount = failedVerificationCount;
	}

	public Long getAccountUnlockedCount() {
		return accountUnlockedCount;
	}

	public void setAccountUnlockedCount(Long accountUnlockedCount) {
		this.accountUnlockedCount = accountUnlockedCount;
	}

	//
	// Linked resources below
	//

	public Tenant getTenant() {
		return tenant;
	}

	public void setTenant(Tenant tenant) {
		this.tenant = tenant;
	}

	public RestCollection<Application> getApplications() {
		return applications;
	}

	public void setApplications(RestCollection<Application> applications) {
		this.applications = applications;
	}

	/**
	 * Leaves every field declared in User null and calls RestResource's no-argument constructor.
	 */
	public User() {
		super();
	}

	/**
	 * Passes href straight to RestResource; all fields declared in User still start as null.
	 */
	public User(String href) {
		super(href);
	}

	public RestCollection<Registration> getRegistrations() {
		return registrations;
	}

	public void setRegistrations(RestCollection<Registration> registrations) {
		this.registrations = registrations;
	}

	public RestCollection<Authenticator> getAuthenticators() {
		return authenticators;
	}

	public void setAuthenticators(
			RestCollection<Authenticator> authenticators) {
		this.authenticators = authenticators;
	}

	public RestCollection<AuthenticationRequest> getAuthenticationRequests() {
		return authenticationRequests;
	}

	public void setAuthenticationRequests(
			RestCollection<AuthenticationRequest> authenticationRequests) {
		this.authenticationRequests = authenticationRequests;
	}

	public RestCollection<Sponsorship> getSponsorships() {
		return sponsorships;
	}

	public void setSponsorships(RestCollection<Sponsorship> sponsorships) {
		this.sponsorships = sponsorships;
	}

	public RestCollection<RegistrationChallenge> getRegistrationChallenges() {
		return registrationChallenges;
	}

	public void setRegistrationChallenges(
			RestCollection<RegistrationChallenge> registrationChallenges) {
		this.registrationChallenges = registrationChallenges;
	}

	/**
	 * Accessor trio for the first ADOS lockout group; like the others, each getter returns the
	 * field unchanged and each setter overwrites it, null included.
	 */
	public Long getAdosPasscodeFailedAttempts(){
		return adosPasscodeFailedAttempts;
	}

	public void setAdosPasscodeFailedAttempts(Long adosPasscodeFailedAttempts){
		this.adosPasscodeFailedAttempts=adosPasscodeFailedAttempts;
	}

	public Long getAdosPasscodeUnlockCount(){
		return adosPasscodeUnlockCount;
	}

	public void setAdosPasscodeUnlockCount(Long adosPasscodeUnlockCount){
		this.adosPasscodeUnlockCount=adosPasscodeUnlockCount;
	}

	public Date getAdosPasscodeLockedUntilDtm(){
		return adosPasscodeLockedUntilDtm;
	}

	public void setAdosPasscodeLockedUntilDtm(Date adosPasscodeLockedUntilDtm){
		this.adosPasscodeLockedUntilDtm=adosPasscodeLockedUntilDtm;
	}

	public Long getAdosFaceFailedAttempts(){
		return adosFaceFailedAttempts;
	}

	public void setAdosFaceFailedAttempts(Long adosFaceFailedAttempts){
		this.adosFaceFailedAttempts=adosFaceFailedAttempts;
	}

	public Long getAdosFaceUnlockCount(){
		return adosFaceUnlockCount;
	}

	public void setAdosFaceUnlockCount(Long adosFaceUnlockCount){
		this.adosFaceUnlockCount=adosFaceUnlockCount;
	}

	public Date getAdosFaceLockedUntilDtm(){
		return adosFaceLockedUntilDtm;
	}

	public void setAdosFaceLockedUntilDtm(Date adosFaceLockedUntilDtm){
		this.adosFaceLockedUntilDtm=adosFaceLockedUntilDtm;
	}

	public Long getAdosVoiceFailedAttempts(){
		return adosVoiceFailedAttempts;
	}
	public void setAdosVoiceFailedAttempts(Long adosVoiceFailedAttempts){
		this.adosVoiceFailedAttempts=adosVoiceFailedAttempts;
	}

	public Long getAdosVoiceUnlockCount(){
		return adosVoiceUnlockCount;
	}

	public void setAdosVoiceUnlockCount(Long adosVoiceUnlockCount){
		this.adosVoiceUnlockCount=adosVoiceUnlockCount;
	}

	public Date getAdosVoiceLockedUntilDtm(){
		return adosVoiceLockedUntilDtm;
	}

	public void setAdosVoiceLockedUntilDtm(Date adosVoiceLockedUntilDtm){
		this.adosVoiceLockedUntilDtm=adosVoiceLockedUntilDtm;
	}

	/**
	 * OTP lockout accessors; the direct-OTP accessors further down use different fields, so
	 * updating one group leaves the other as it was.
	 */
	public Long getOtpFailedAttempts() {
		return otpFailedAttempts;
	}

	public void setOtpFailedAttempts(Long otpFailedAttempts) {
		this.otpFailedAttempts = otpFailedAttempts;
	}
	
	public Long getOtpUnlockCount() {
		return otpUnlockCount;
	}

	public void setOtpUnlockCount(Long otpUnlockCount) {
		this.otpUnlockCount = otpUnlockCount;
	}
	
	public Date getOtpLockedUntilDtm() {
		return otpLockedUntilDtm;
	}

	public void setOtpLockedUntilDtm(Date otpLockedUntilDtm) {
		this.otpLockedUntilDtm = otpLockedUntilDtm;
	}

	public Long getKeystrokesFailedAttempts(){
		return keystrokesFailedAttempts;
	}

	public void setKeystrokesFailedAttempts(Long keystrokesFailedAttempts){
		this.keystrokesFailedAttempts=keystrokesFailedAttempts;
	}

	public Long getKeystrokesUnlockCount(){
		return keystrokesUnlockCount;
	}

	public void setKeystrokesUnlockCount(Long keystrokesUnlockCount){
		this.keystrokesUnlockCount=keystrokesUnlockCount;
	}

	public Date getKeystrokesLockedUntilDtm(){
		return keystrokesLockedUntilDtm;
	}
	
	public void setKeystrokesLockedUntilDtm(Date keystrokesLockedUntilDtm){
		this.keystrokesLockedUntilDtm=keystrokesLockedUntilDtm;
	}

	/**
	 * Enrollments and samples are separate collections; setting one leaves the other untouched.
	 */
	public RestCollection<Enrollment> getEnrollments() {
		return enrollments;
	}
	
	public void setEnrollments(RestCollection<Enrollment> enrollments) {
		this.enrollments = enrollments;
	}

	public RestCollection<DataSample> getSamples() {
		return samples;
	}

	public void setSamples(RestCollection<DataSample> samples) {
		this.samples = samples;
	}

	public Long getDirectOtpFailedAttempts() {
		return directOtpFailedAttempts;
	}

	public void setDirectOtpFailedAttempts(Long directOtpFailedAttempts) {
		this.directOtpFailedAttempts = directOtpFailedAttempts;
	}
	
	public Long getDirectOtpUnlockCount() {
		return directOtpUnlockCount;
	}

	public void setDirectOtpUnlockCount(Long directOtpUnlockCount) {
		this.directOtpUnlockCount = directOtpUnlockCount;
	}
	
	public Date getDirectOtpLockedUntilDtm() {
		return directOtpLockedUntilDtm;
	}

	public void setDirectOtpLockedUntilDtm(Date directOtpLockedUntilDtm) {
		this.directOtpLockedUntilDtm = directOtpLockedUntilDtm;
	}

	/**
	 * Returns the stored Date object itself; since Date is mutable, a caller that changes it
	 * changes this user's value too.
	 */
	public Date getNextPossibleDirectOtpDtm() {
		return nextPossibleDirectOtpDtm;
	}

	public void setNextPossibleDirectOtpDtm(Date nextPossibleDirectOtpDtm) {
		this.nextPossibleDirectOtpDtm = nextPossibleDirectOtpDtm;
	}

	/**
	 * Reads lastActivityDtm as stored; like the other dates it may be null.
	 */
	public Date getLastActivityDtm() {
		return lastActivityDtm;
	}

	/**
	 * The history collection is held like the other linked resources and is replaced whole by the
	 * setter rather than merged.
	 */
	public RestCollection<AuthenticationDataHistory> getAuthenticationDataHistory() {
		return authenticationDataHistory;
	}
	
	public void setAuthenticationDataHistory(RestCollection<AuthenticationDataHistory> authenticationDataHistory) {
		this.authenticationDataHistory = authenticationDataHistory;
	}
}
