package coreservices.viwi.serviceregistry;

import mitetec.os.IInterface;

/**
 * A listener for callbacks on a viwi service registry change.
 */
public interface ViwiServiceRegistryListener extends IInterface<ViwiServiceRegistryListener> {
    /**
     * Called when a viwi service registry is changed.
     *
     * @param newViwiServiceUrl               viwi service new url in which change occurred
     */
    void onViwiServiceChanged(ViwiServiceRegistryService.ServiceUrl newViwiServiceUrl);
}
