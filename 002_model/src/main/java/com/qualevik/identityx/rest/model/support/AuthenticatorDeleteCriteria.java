/*
 * Two independent boolean flags that widen a delete to authenticators sharing a device ID or an
 * app ID.
 */
package com.qualevik.identityx.rest.model.support;

public class AuthenticatorDeleteCriteria {
    /**
     * Both default to false, so an untouched instance asks for neither wider delete.
     */
    private boolean deleteAllWithSameDeviceId = false;
    private boolean deleteAllWithSameAppId = false;

    public boolean getDeleteAllWithSameDeviceId() {
        return deleteAllWithSameDeviceId;
    }

    public void setDeleteAllWithSameDeviceId(boolean deleteAllWithSameDeviceId) {
        this.deleteAllWithSameDeviceId = deleteAllWithSameDeviceId;
    }

    public boolean getDeleteAllWithSameAppId() {
        return deleteAllWithSameAppId;
    }

    public void setDeleteAllWithSameAppId(boolean deleteAllWithSameAppId) {
        this.deleteAllWithSameAppId = deleteAllWithSameAppId;
    }
}
