/*
 * Wraps an IProvisioningManager implementation under its interface name, so callers reach it
 * through InterfaceProxy dispatch. Each method packages its call in a ProxyMsg. Void operations go
 * through callInterfaceImpl, while getAmpConfig and getBackendActivationList go through
 * callInterfaceImplSync, which also receives the method name, and their Object result is cast back
 * to the declared type.
 */
package coreservices.provisioning;

import mitetec.os.InterfaceProxy;
import mitetec.os.RemoteException;

public class ProvisioningManagerProxy extends InterfaceProxy<IProvisioningManager> implements IProvisioningManager {

    public ProvisioningManagerProxy(IProvisioningManager impl) {
        super(impl, "coreservices.provisioning.IProvisioningManager");
    }

    @Override
    public void addListener(final IProvisioningListener listener) {
        // The listener is wrapped before registration, so the implementation stores the proxy and
        // every later state callback also passes through proxy dispatch.
        final ProvisioningListenerProxy proxy = new ProvisioningListenerProxy(listener);
        ProxyMsg msg = new ProxyMsg() {
            @Override
            public Void callImplementation() {
                mImplementation.addListener(proxy);
                return null;
            };
        };
        callInterfaceImpl(msg);
    }

    @Override
    public void removeListener(final IProvisioningListener listener) {
        ProxyMsg msg = new ProxyMsg() {
            @Override
            public Void callImplementation() {
                mImplementation.removeListener(listener);
                return null;
            };
        };
        // A RemoteException raised during removal is swallowed here, so removeListener never
        // reports a failure to its caller.
        try {
            callInterfaceImpl(msg);
        } catch (RemoteException e) {
        }
    }

    @Override
    public void resetProvisioning() {
        ProxyMsg msg = new ProxyMsg() {
            @Override
            public Void callImplementation() {
                mImplementation.resetProvisioning();
                return null;
            };
        };
        callInterfaceImpl(msg);
    }

    @Override
    public void serviceStartUpCompleted() {
        ProxyMsg msg = new ProxyMsg() {
            @Override
            public Void callImplementation() {
                mImplementation.serviceStartUpCompleted();
                return null;
            };
        };
        callInterfaceImpl(msg);
    }

    @Override
    public void updateTrustStoreCert(final String registrationUrl) {
        ProxyMsg msg = new ProxyMsg() {
            @Override
            public Void callImplementation() {
                mImplementation.updateTrustStoreCert(registrationUrl);
                return null;
            };
        };
        callInterfaceImpl(msg);
    }

    @Override
    public String getAmpConfig() {
        ProxyMsg msg = new ProxyMsg() {
            @Override
            public String callImplementation() {
                return mImplementation.getAmpConfig();
            };
        };
        // The value returned by the implementation comes back as Object and is cast to String.
        return (String) callInterfaceImplSync(msg, "getAmpConfig");
    }

    @Override
    public <T> T getBackendActivationList(Class<T> clazz) {
        ProxyMsg msg = new ProxyMsg() {
            @Override
            public T callImplementation() {
                return mImplementation.getBackendActivationList(clazz);
            };
        };
        // The class token is passed through unchanged, and the result is cast to T without a
        // check, so any type mismatch surfaces at the caller.
        return (T) callInterfaceImplSync(msg, "getBackendActivationList");
    }
}
