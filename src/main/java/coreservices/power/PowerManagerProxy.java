/*
 * Wraps an IPowerManager so that clients reach it through the InterfaceProxy machinery. Each
 * method packs the real call into a ProxyMsg whose callImplementation invokes the wrapped object,
 * and then hands the message over. Calls without a result go through callInterfaceImpl, while
 * getState and getStopModeLock go through callInterfaceImplSync with the method name and return
 * the implementation's value. PowerManagerService builds its binder from one of these.
 */
package coreservices.power;

import java.util.Set;

import mitetec.os.InterfaceProxy;
import mitetec.os.RemoteException;

public class PowerManagerProxy extends InterfaceProxy<IPowerManager> implements IPowerManager {

    public PowerManagerProxy(IPowerManager implementation) {
        // The descriptor string names the interface this proxy serves.
        super(implementation, "coreservices.power.IPowerManager");
    }

    @SuppressWarnings("hiding")
    @Override
    public void activate(Component component) {
        ProxyMsg msg = new ProxyMsg(this) {
            @Override
            public Void callImplementation() {
                mImplementation.activate(component);
                return null;
            }
        };
        callInterfaceImpl(msg);
    }

    @SuppressWarnings("hiding")
    @Override
    public void activate(Component component, int wakeLockTime) {
        ProxyMsg msg = new ProxyMsg(this) {
            @Override
            public Void callImplementation() {
                mImplementation.activate(component, wakeLockTime);
                return null;
            }
        };
        callInterfaceImpl(msg);
    }

    @SuppressWarnings("hiding")
    @Override
    public StopModeLock getStopModeLock(Component component, String name) {
        ProxyMsg msg = new ProxyMsg(this) {
            @Override
            public StopModeLock callImplementation() {
                return mImplementation.getStopModeLock(component, name);
            }
        };
        return callInterfaceImplSync(msg, "getStopModeLock");
    }

    @SuppressWarnings("hiding")
    @Override
    public State getState(Component component) {
        ProxyMsg msg = new ProxyMsg(this) {
            @Override
            public State callImplementation() {
                return mImplementation.getState(component);
            }
        };
        return callInterfaceImplSync(msg, "getState");
    }

    @SuppressWarnings("hiding")
    @Override
    public void addPowerStateListener(Component component, IPowerStateListener listener) {
        // The client's listener is wrapped in a PowerStateListenerProxy here, so the service's
        // callbacks reach the client through that proxy.
        PowerStateListenerProxy proxy = new PowerStateListenerProxy(listener);
        ProxyMsg msg = new ProxyMsg(this) {
            @Override
            public Void callImplementation() {
                mImplementation.addPowerStateListener(component, proxy);
                return null;
            }
        };
        callInterfaceImpl(msg);
    }

    @Override
    public void removePowerStateListener(IPowerStateListener listener) {
        ProxyMsg msg = new ProxyMsg(this) {
            @Override
            public Void callImplementation() {
                mImplementation.removePowerStateListener(listener);
                return null;
            }
        };
        // A RemoteException from this call is swallowed, so removing a listener never throws to
        // the caller.
        try {
            callInterfaceImpl(msg);
        } catch (RemoteException ignore) {}
    }

    @SuppressWarnings("hiding")
    @Override
    public void activateClusterWakeLock(Set<Integer> clusters, int lockTimeOut, Set<String> releaseEvents) {
        ProxyMsg msg = new ProxyMsg(this) {
            @Override
            public Void callImplementation() {
                mImplementation.activateClusterWakeLock(clusters, lockTimeOut, releaseEvents);
                return null;
            }
        };
        callInterfaceImpl(msg);
    }

    @SuppressWarnings("hiding")
    @Override
    public void releaseClusterWakeLock(String releaseEvent) {
        ProxyMsg msg = new ProxyMsg(this) {
            @Override
            public Void callImplementation() {
                mImplementation.releaseClusterWakeLock(releaseEvent);
                return null;
            }
        };
        callInterfaceImpl(msg);
    }
}
