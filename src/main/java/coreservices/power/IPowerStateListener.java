package coreservices.power;

import java.util.Set;

import mitetec.os.IInterface;

/**
 * Only onPowerStateChange has to be implemented. The cluster callback has an empty default, so
 * listeners that ignore clusters need not override it.
 */
public interface IPowerStateListener extends IInterface<IPowerStateListener> {
    /**
     * This listener will be invoked each time the PowerState changes
     *
     * @param component the component for which the power state changed
     * @param newState the new {@link IPowerManager.State state}
     */
    void onPowerStateChange(IPowerManager.Component component, IPowerManager.State newState);

    /**
     * This listener will be invoked each time the Vehicle Cluster State changes
     *
     * @param activeClusters the new set of active clusters
     */
    default void onVehicleClusterStateChange(Set<Integer> activeClusters) {}
}
