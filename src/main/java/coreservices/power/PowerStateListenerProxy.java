/*
 * Wraps a client's IPowerStateListener so that state and cluster callbacks from the service are
 * packed into ProxyMsg objects and passed through callInterfaceImpl to the wrapped listener.
 * PowerManagerProxy creates one for each added listener, and the descriptor given to the base is
 * null.
 */
package coreservices.power;

import java.util.Set;

import mitetec.os.InterfaceProxy;

public class PowerStateListenerProxy extends InterfaceProxy<IPowerStateListener> implements IPowerStateListener {
    public PowerStateListenerProxy(IPowerStateListener implementation) {
        super(implementation, null);
    }

    @SuppressWarnings("hiding")
    @Override
    public void onPowerStateChange(IPowerManager.Component component, IPowerManager.State state) {
        ProxyMsg msg = new ProxyMsg(this) {
            @Override
            public Void callImplementation() {
                mImplementation.onPowerStateChange(component, state);
                return null;
            }
        };
        callInterfaceImpl(msg);
    }

    @SuppressWarnings("hiding")
    @Override
    public void onVehicleClusterStateChange(Set<Integer> activeClusters) {
        ProxyMsg msg = new ProxyMsg(this) {
            @Override
            public Void callImplementation() {
                mImplementation.onVehicleClusterStateChange(activeClusters);
                return null;
            }
        };
        callInterfaceImpl(msg);
    }
}
