/*
 * Holds the description of one authenticator type as a mutable bean that extends RestResource,
 * with a getter and setter for each field that stores or returns the value as given, with no
 * validation, defaulting or copying. No constructor is declared, so instances come from the
 * implicit no-arg constructor and are filled field by field through setters. Several concepts
 * appear in both a singular and a plural field, such as authenticationAlgorithm and
 * authenticationAlgorithms. These are stored separately, and no setter updates the other, so a
 * reader of one must not assume the other matches. Getters hand back the stored reference itself,
 * so arrays, dates and the map can be changed through them.
 */
package com.qualevik.identityx.rest.model.pojo;

import com.qualevik.identityx.rest.model.def.SystemAuthenticatorTypeStatusEnum;
import com.qualevik.identityx.rest.model.support.Extension;

import java.util.Date;
import java.util.HashMap;

public class SystemAuthenticatorType extends RestResource {
	private String name;
	private String description;
	private String vendorName;
	private Date created;
	private Date updated;
	private Date archived;
	private String aaid;
	/**
	 * Kept apart from upv at the next line; setting one leaves the other untouched.
	 */
	private Long authenticatorVersion;
	private Version[] upv;
	private String assertionScheme;
	/**
	 * This singular Long and publicKeyAlgAndEncoding below sit beside the plural Long[] fields at
	 * the end of the list, and nothing in this class keeps a singular value present in its array.
	 */
	private Long authenticationAlgorithm;
	private Long publicKeyAlgAndEncoding;
	private Long[] attestationTypes;
	/**
	 * A jagged array of arrays: inner arrays may differ in length or be null, and the setter
	 * accepts whatever shape it is given, so code that walks it must check each level.
	 */
	private VerificationMethodDescriptor[][] userVerificationDetails;
	private Long keyProtection;
	private Long matcherProtection;
	private Long attachmentHint;
	/**
	 * Boxed Boolean, so null is a third state apart from false; using the getter's result directly
	 * in a condition throws NullPointerException when it was never set.
	 */
	private Boolean isSecondFactorOnly;
	private Extension[] supportedExtensions;
	/**
	 * A single String kept alongside the Extension[] above it; the two are set independently and
	 * may disagree.
	 */
	private String supportedExtensionIds;
	private Long tcDisplay;
	private String tcDisplayContentType;
	private DisplayPNGCharacteristicsDescriptor[] tcDisplayPNGCharacteristics;
	private String[] attestationRootCertificates;
	private String icon;
	private SystemAuthenticatorTypeStatusEnum status;
	@Deprecated
	private String[] attestationRootKeyIdentifiers;
	private String aaguid;
	private String protocolFamily;
	private String[] attestationCertificateKeyIdentifiers;
	private Boolean isKeyRestricted;
	private Boolean isFreshUserVerificationRequired;
	private ECDAATrustAnchor[] ecdaaTrustAnchors;
	private String hash;
	private StatusReport[] statusReports;
	/**
	 * Stored as a String, unlike the Date fields created, updated and archived; no parsing or
	 * format check happens here.
	 */
	private String timeOfLastStatusChange;
	private String rogueListURL;
	private String rogueListHash;
	private Long cryptoStrength;
	private String operatingEnv;
	/**
	 * Declared as HashMap rather than Map, so the setter accepts only a HashMap or a subclass, and
	 * the instance passed in is the one kept.
	 */
	private HashMap<String,String> alternativeDescriptions;
	private String legalHeader;
	private Long[] authenticationAlgorithms;
	private Long[] publicKeyAlgAndEncodings;

	public String getLegalHeader() {
		return legalHeader;
	}

	public void setLegalHeader(String legalHeader) {
		this.legalHeader = legalHeader;
	}

	public Long[] getAuthenticationAlgorithms() {
		return authenticationAlgorithms;
	}

	public void setAuthenticationAlgorithms(Long[] authenticationAlgorithms) {
		this.authenticationAlgorithms = authenticationAlgorithms;
	}

	public Long[] getPublicKeyAlgAndEncodings() {
		return publicKeyAlgAndEncodings;
	}

	public void setPublicKeyAlgAndEncodings(Long[] publicKeyAlgAndEncodings) {
		this.publicKeyAlgAndEncodings = publicKeyAlgAndEncodings;
	}

	public Date getCreated() {
		return created;
	}

	/**
	 * Stores the caller's Date instance, not a copy, so changing that Date afterwards also changes
	 * this object's created value; the updated and archived setters behave the same way.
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

	public String getAaid() {
		return aaid;
	}

	public void setAaid(String aaid) {
		this.aaid = aaid;
	}

	public SystemAuthenticatorTypeStatusEnum getStatus() {
		return status;
	}

	public void setStatus(SystemAuthenticatorTypeStatusEnum status) {
		this.status = status;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVendorName() {
		return vendorName;
	}

	public void setVendorName(String vendorName) {
		this.vendorName = vendorName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAssertionScheme() {
		return assertionScheme;
	}

	public void setAssertionScheme(String assertionScheme) {
		this.assertionScheme = assertionScheme;
	}

	public Long getAuthenticationAlgorithm() {
		return authenticationAlgorithm;
	}

	public void setAuthenticationAlgorithm(Long authenticationAlgorithm) {
		this.authenticationAlgorithm = authenticationAlgorithm;
	}

	/**
	 * Returns the live outer array, so changing an inner array through the result also changes
	 * this object.
	 */
	public VerificationMethodDescriptor[][] getUserVerificationDetails() {
		return userVerificationDetails;
	}

	public void setUserVerificationDetails(VerificationMethodDescriptor[][] userVerificationDetails) {
		this.userVerificationDetails = userVerificationDetails;
	}

	public Long getKeyProtection() {
		return keyProtection;
	}

	public void setKeyProtection(Long keyProtection) {
		this.keyProtection = keyProtection;
	}

	public Long getMatcherProtection() {
		return matcherProtection;
	}

	public void setMatcherProtection(Long matcherProtection) {
		this.matcherProtection = matcherProtection;
	}

	public Long getAttachmentHint() {
		return attachmentHint;
	}

	public void setAttachmentHint(Long attachmentHint) {
		this.attachmentHint = attachmentHint;
	}

	public Boolean getIsSecondFactorOnly() {
		return isSecondFactorOnly;
	}

	public void setIsSecondFactorOnly(Boolean isSecondFactorOnly) {
		this.isSecondFactorOnly = isSecondFactorOnly;
	}

	public Long getTcDisplay() {
		return tcDisplay;
	}

	public void setTcDisplay(Long tcDisplay) {
		this.tcDisplay = tcDisplay;
	}

	public String getTcDisplayContentType() {
		return tcDisplayContentType;
	}

	public void setTcDisplayContentType(String tcDisplayContentType) {
		this.tcDisplayContentType = tcDisplayContentType;
	}

	public DisplayPNGCharacteristicsDescriptor[] getTcDisplayPNGCharacteristics() {
		return tcDisplayPNGCharacteristics;
	}

	public void setTcDisplayPNGCharacteristics(DisplayPNGCharacteristicsDescriptor[] tcDisplayPNGCharacteristics) {
		this.tcDisplayPNGCharacteristics = tcDisplayPNGCharacteristics;
	}

	public String[] getAttestationRootCertificates() {
		return attestationRootCertificates;
	}

	public void setAttestationRootCertificates(String[] attestationRootCertificates) {
		this.attestationRootCertificates = attestationRootCertificates;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public Version[] getUpv() {
		return upv;
	}

	public void setUpv(Version[] upv) {
		this.upv = upv;
	}

	public Long getAuthenticatorVersion() {
		return authenticatorVersion;
	}

	public void setAuthenticatorVersion(Long authenticatorVersion) {
		this.authenticatorVersion = authenticatorVersion;
	}

	public String getSupportedExtensionIds() {
		return supportedExtensionIds;
	}

	public void setSupportedExtensionIds(String supportedExtensionIds) {
		this.supportedExtensionIds = supportedExtensionIds;
	}

	public Long getPublicKeyAlgAndEncoding() {
		return publicKeyAlgAndEncoding;
	}

	public void setPublicKeyAlgAndEncoding(Long publicKeyAlgAndEncoding) {
		this.publicKeyAlgAndEncoding = publicKeyAlgAndEncoding;
	}

	public Long[] getAttestationTypes() {
		return attestationTypes;
	}

	public void setAttestationTypes(Long[] attestationTypes) {
		this.attestationTypes = attestationTypes;
	}

	public String getAaguid() {
		return aaguid;
	}

	public void setAaguid(String aaguid) {
		this.aaguid = aaguid;
	}

	public String getProtocolFamily() {
		return protocolFamily;
	}

	public void setProtocolFamily(String protocolFamily) {
		this.protocolFamily = protocolFamily;
	}

	public String[] getAttestationCertificateKeyIdentifiers() {
		return attestationCertificateKeyIdentifiers;
	}

	public void setAttestationCertificateKeyIdentifiers(String[] attestationCertificateKeyIdentifiers) {
		this.attestationCertificateKeyIdentifiers = attestationCertificateKeyIdentifiers;
	}

	public String[] getAttestationRootKeyIdentifiers() {
		return attestationRootKeyIdentifiers;
	}

	public void setAttestationRootKeyIdentifiers(String[] attestationRootKeyIdentifiers) {
		this.attestationRootKeyIdentifiers = attestationRootKeyIdentifiers;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public StatusReport[] getStatusReports() {
		return statusReports;
	}

	public void setStatusReports(StatusReport[] statusReports) {
		this.statusReports = statusReports;
	}

	public String getTimeOfLastStatusChange() {
		return timeOfLastStatusChange;
	}

	public void setTimeOfLastStatusChange(String timeOfLastStatusChange) {
		this.timeOfLastStatusChange = timeOfLastStatusChange;
	}

	public String getRogueListURL() {
		return rogueListURL;
	}

	public void setRogueListURL(String rogueListURL) {
		this.rogueListURL = rogueListURL;
	}

	public String getRogueListHash() {
		return rogueListHash;
	}

	public void setRogueListHash(String rogueListHash) {
		this.rogueListHash = rogueListHash;
	}

	public Extension[] getSupportedExtensions() {
		return supportedExtensions;
	}

	public void setSupportedExtensions(Extension[] supportedExtensions) {
		this.supportedExtensions = supportedExtensions;
	}

	public ECDAATrustAnchor[] getEcdaaTrustAnchors() {
		return ecdaaTrustAnchors;
	}

	public void setEcdaaTrustAnchors(ECDAATrustAnchor[] ecdaaTrustAnchors) {
		this.ecdaaTrustAnchors = ecdaaTrustAnchors;
	}

	public Boolean getIsKeyRestricted() {
		return isKeyRestricted;
	}

	public void setIsKeyRestricted(Boolean isKeyRestricted) {
		this.isKeyRestricted = isKeyRestricted;
	}

	public Boolean getIsFreshUserVerificationRequired() {
		return isFreshUserVerificationRequired;
	}

	public void setIsFreshUserVerificationRequired(Boolean isFreshUserVerificationRequired) {
		this.isFreshUserVerificationRequired = isFreshUserVerificationRequired;
	}

	public Long getCryptoStrength() {
		return cryptoStrength;
	}

	public void setCryptoStrength(Long cryptoStrength) {
		this.cryptoStrength = cryptoStrength;
	}

	public String getOperatingEnv() {
		return operatingEnv;
	}

	public void setOperatingEnv(String operatingEnv) {
		this.operatingEnv = operatingEnv;
	}

	/**
	 * Returns the stored map itself; puts and removes made on the result change this object's
	 * descriptions.
	 */
	public HashMap<String, String> getAlternativeDescriptions() {
		return alternativeDescriptions;
	}

	public void setAlternativeDescriptions(HashMap<String, String> alternativeDescriptions) {
		this.alternativeDescriptions = alternativeDescriptions;
	}
}
