package coreservices.provisioning;

import mitetec.os.IInterface;

/**
 * Callback registered through IProvisioningManager.addListener for provisioning state changes.
 */
public interface IProvisioningListener extends IInterface<IProvisioningListener> {
    /**
     * Called every time the provisioning state has changed
     * @param validationState - New state of provisioning
     */
    void onIsProvisioningStateChanged(ProvisioningState validationState);
}
