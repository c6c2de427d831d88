package com.qualevik.identityx.rest.model.support;

/**
 * Authenticator Statuses
 */
public enum AuthenticatorStatus {

    /**
     * A non-FIDO certified authenticator.
     */
    NOT_FIDO_CERTIFIED,

    /**
     * FIDO certified authenticator.
     */
    FIDO_CERTIFIED,

    /**
     * A user verification method of an authenticator was bypassed.
     */
    USER_VERIFICATION_BYPASS,

    /**
     * The attestation key of the authenticator was compromised.
     */
    ATTESTATION_KEY_COMPROMISE,

    /**
     * The private key was remotely discovered.
     */
    USER_KEY_REMOTE_COMPROMISE,

    /**
     * The physical access to authenticator was obtained.
     */
    USER_KEY_PHYSICAL_COMPROMISE,

    /**
     * A software or firmware update is available for the authenticator.
     */
    UPDATE_AVAILABLE,

    /**
     * The authenticator has been revoked by its vendor and/or a FIDO certification body.
     */
    REVOKED,

    /**
     * The authenticator consists of a claimed set of capabilities only, which has been 
     * submitted to the metadata service for publication by the vendor.
     */
    SELF_ASSERTION_SUBMITTED,

    
    /**
     * The authenticator has successfully completed FIDO Metadata Service L1, additional software based certification requirements.
     */
    FIDO_SECURITY_CERTIFIED_L1,

    /**
     * The authenticator has successfully completed FIDO Metadata Service L2, additional software and hardware based certification requirements.
     */
    FIDO_SECURITY_CERTIFIED_L2,

    /**
     * The authenticator has successfully completed FIDO Metadata Service L3, additional in-depth hardware based certification requirements.
     */
    FIDO_SECURITY_CERTIFIED_L3,

    /**
     * The authenticator has successfully completed FIDO Metadata Service L4, additional highly independent hardware evaluation.
     */
    FIDO_SECURITY_CERTIFIED_L4,

    /**
     * Not found in MDS metadata
     */
    NOT_FOUND_IN_MDS,

    /**
     * Not attested
     */
    NOT_ATTESTED;
}
