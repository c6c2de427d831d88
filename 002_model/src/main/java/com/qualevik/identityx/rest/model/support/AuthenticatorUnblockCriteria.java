/*
 * Two independent boolean flags that widen an unblock to authenticators sharing a device ID or an
 * app ID, matching the block criteria's fields.
 */
package com.qualevik.identityx.rest.model.support;

public class AuthenticatorUnblockCriteria {
    /**
     * Both start false, so an instance nobody sets requests no wider unblock.
     */
    private boolean unblockAllWithSameDeviceId = false;
    private boolean unblockAllWithSameAppId = false;

    public boolean getUnblockAllWithSameDeviceId() {
        return unblockAllWithSameDeviceId;
    }

    public void setUnblockAllWithSameDeviceId(boolean unblockAllWithSameDeviceId) {
        this.unblockAllWithSameDeviceId = unblockAllWithSameDeviceId;
    }

    public boolean getUnblockAllWithSameAppId() {
        return unblockAllWithSameAppId;
    }

    public void setUnblockAllWithSameAppId(boolean unblockAllWithSameAppId) {
        this.unblockAllWithSameAppId = unblockAllWithSameAppId;
    }
}
