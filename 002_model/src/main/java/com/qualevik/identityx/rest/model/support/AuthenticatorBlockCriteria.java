/*
 * Two independent boolean flags that widen a block to authenticators sharing a device ID or an app
 * ID.
 */
package com.qualevik.identityx.rest.model.support;

public class AuthenticatorBlockCriteria {
    /**
     * Both start false, and setting both true is allowed; this class does not combine or rank
     * them.
     */
    private boolean blockAllWithSameDeviceId = false;
    private boolean blockAllWithSameAppId = false;

    public boolean getBlockAllWithSameDeviceId() {
        return blockAllWithSameDeviceId;
    }

    public void setBlockAllWithSameDeviceId(boolean blockAllWithSameDeviceId) {
        this.blockAllWithSameDeviceId = blockAllWithSameDeviceId;
    }

    public boolean getBlockAllWithSameAppId() {
        return blockAllWithSameAppId;
    }

    public void setBlockAllWithSameAppId(boolean blockAllWithSameAppId) {
        this.blockAllWithSameAppId = blockAllWithSameAppId;
    }
}
