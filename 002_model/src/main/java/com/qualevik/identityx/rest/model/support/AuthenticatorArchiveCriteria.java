/*
 * Four independent boolean flags that choose how widely an archive applies and whether
 * deregistration is generated; a new instance has all four false.
 */
package com.qualevik.identityx.rest.model.support;

public class AuthenticatorArchiveCriteria {
    /**
     * The explicit false matches the primitive default, so an instance nobody configures requests
     * none of these options.
     */
    private boolean archiveAllWithSameDeviceId = false;
    private boolean archiveAllWithSameAppId = false;
    /**
     * Nothing here ties generateDeregForAAID to generateDeregForAll, so both may be true at once.
     */
    private boolean generateDeregForAAID = false;
    private boolean generateDeregForAll = false;

    public boolean getArchiveAllWithSameDeviceId() {
        return archiveAllWithSameDeviceId;
    }

    public void setArchiveAllWithSameDeviceId(boolean archiveAllWithSameDeviceId) {
        this.archiveAllWithSameDeviceId = archiveAllWithSameDeviceId;
    }

    public boolean getArchiveAllWithSameAppId() {
        return archiveAllWithSameAppId;
    }

    public void setArchiveAllWithSameAppId(boolean archiveAllWithSameAppId) {
        this.archiveAllWithSameAppId = archiveAllWithSameAppId;
    }

    public boolean getGenerateDeregForAAID() {
        return generateDeregForAAID;
    }

    public void setGenerateDeregForAAID(boolean generateDeregForAAID) {
        this.generateDeregForAAID = generateDeregForAAID;
    }

    public boolean getGenerateDeregForAll() {
        return generateDeregForAll;
    }

    public void setGenerateDeregForAll(boolean generateDeregForAll) {
        this.generateDeregForAll = generateDeregForAll;
    }
}
