/*
 * Holds one token record as a mutable bean that extends RestResource, with key and certificate
 * strings, date stamps, status, type and auth-type enums, and a nested Tenant. No constructor is
 * declared, so instances come from the implicit no-arg constructor and are filled through setters
 * that store values with no checks. The tenant field holds a whole Tenant object rather than an
 * id, so the getter shares that instance with whoever set it.
 */
package com.qualevik.identityx.rest.model.pojo;

import com.qualevik.identityx.rest.model.def.TokenAuthTypeEnum;
import com.qualevik.identityx.rest.model.def.TokenStatusEnum;
import com.qualevik.identityx.rest.model.def.TokenTypeEnum;

import java.util.Date;

public class Token extends RestResource{

	private String	sharedKeyId;
	private String 	encryptedSharedKey;
	private String	publicKey;
	private String	serverCACert;
	private Date	created;
	/**
	 * Only stored here; nothing in this class compares it with the current time, so a Token past
	 * this date still reports whatever status was set.
	 */
	private Date	expiration;
	private Date	archived;
	private Date	lastLogin;
	private Date	lastLogout;
	private Tenant tenant;
	private TokenStatusEnum status;
	private TokenAuthTypeEnum authType;
	/**
	 * Exposed through getPermissions and setPermissions rather than accessors matching the field
	 * name, so bean-style property access sees it as "permissions".
	 */
	private Permission[] restPermissions;
	private String cookie;
	private TokenTypeEnum type;
	private String	subjectId;
	private String validationCerts;
	private String	serverCertDN;
	/**
	 * Another object reference; getLicenseStatus returns the same instance that was set, not a
	 * copy.
	 */
	private LicenseStatus licenseStatus;
	
	public String getEncryptedSharedKey() {
		return encryptedSharedKey;
	}

	public void setEncryptedSharedKey(String encryptedSharedKey) {
		this.encryptedSharedKey = encryptedSharedKey;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date createdDate) {
		this.created = createdDate;
	}

	public Date getExpiration() {
		return expiration;
	}

	public void setExpiration(Date expirationDate) {
		this.expiration = expirationDate;
	}

	public Date getArchived() {
		return archived;
	}

	public void setArchived(Date archivedDate) {
		this.archived = archivedDate;
	}

	public Date getLastLogin() {
		return lastLogin;
	}

	public void setLastLogin(Date lastLogin) {
		this.lastLogin = lastLogin;
	}

	public Date getLastLogout() {
		return lastLogout;
	}

	public void setLastLogout(Date lastLogout) {
		this.lastLogout = lastLogout;
	}

	public TokenStatusEnum getStatus() {
		return status;
	}

	public void setStatus(TokenStatusEnum status) {
		this.status = status;
	}

	/**
	 * Returns the stored array, so element changes made by the caller change this token's
	 * permissions.
	 */
	public Permission[] getPermissions() {
		return restPermissions;
	}

	public void setPermissions(Permission[] permissions) {
		this.restPermissions = permissions;
	}

	public String getCookie() {
		return cookie;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public TokenTypeEnum getType() {
		return type;
	}

	public void setType(TokenTypeEnum type) {
		this.type = type;
	}

	public String getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(String subjectId) {
		this.subjectId = subjectId;
	}

	public Tenant getTenant() {
		return tenant;
	}

	public void setTenant(Tenant tenant) {
		this.tenant = tenant;
	}

	public String getSharedKeyId() {
		return sharedKeyId;
	}

	public void setSharedKeyId(String sharedKeyId) {
		this.sharedKeyId = sharedKeyId;
	}

	public TokenAuthTypeEnum getAuthType() {
		return authType;
	}

	public void setAuthType(TokenAuthTypeEnum authType) {
		this.authType = authType;
	}

	public String getServerCACert() {
		return serverCACert;
	}

	/**
	 * The parameter name caCert differs from the field, but the value lands in serverCACert
	 * unchanged.
	 */
	public void setServerCACert(String caCert) {
		this.serverCACert = caCert;
	}

	public String getValidationCerts() {
		return validationCerts;
	}
		
	public void setValidationCerts(String validationCerts) {
		this.validationCerts = validationCerts;
	}
	
	public String getServerCertDN() {
		return serverCertDN;
	}
		
	public void setServerCertDN(String serverCertDN) {
		this.serverCertDN = serverCertDN;
	}

	public LicenseStatus getLicenseStatus() {
		return licenseStatus;
	}

	public void setLicenseStatus(LicenseStatus licenseStatus) {
		this.licenseStatus = licenseStatus;
	}
}
