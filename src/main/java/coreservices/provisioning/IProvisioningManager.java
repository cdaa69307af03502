package coreservices.provisioning;

import mitetec.os.IInterface;

/**
 * Provisioning API used to register listeners, to read backend results such as the amp config and
 * activation lists, and to reset. It also updates the trust store and reports startup completion.
 * DESCRIPTOR holds the fully qualified interface name.
 */
public interface IProvisioningManager extends IInterface<IProvisioningManager> {

    /** Interface descriptor. */
    public static final String DESCRIPTOR = "coreservices.provisioning.IProvisioningManager";

    /**
     * register to receive provisioning state changes
     * @param listener listener to register
     */
    void addListener(IProvisioningListener listener);

    /**
     * unregister to receive provisioning state changes
     * @param listener listener to unregister
     */
    void removeListener(IProvisioningListener listener);

    /**
     * returns the amp config obtained from the BE provisioning
     * @return the amp config
     */
    String getAmpConfig();

    /**
     * Informs provisioning that it was reset
     */
    void resetProvisioning();

    /**
     * generic method to retrieve the BackendActivationList for a given type.
     * @param clazz class of type the activation list should be converted to
     * @param <T> type of the activation list
     * @return the activation list as the given type
     */
    <T> T getBackendActivationList(Class<T> clazz);

    /**
     * Updates the trustStore certificate.
     * @param filePath To Certificate to be added
     */
    void updateTrustStoreCert(String filePath);

    /**
     * Notifies Provisioning that StartUp has completed.
     */
    public void serviceStartUpCompleted();
}
