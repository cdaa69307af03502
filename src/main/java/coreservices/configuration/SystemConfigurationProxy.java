/*
 * Forwards ISystemConfiguration calls to a wrapped implementation through InterfaceProxy, which
 * receives the name "coreservices.cloud.ISystemConfiguration". downloadDLC is wrapped in a
 * ProxyMsg and passed to callInterfaceImpl.
 */
package coreservices.configuration;

import mitetec.os.InterfaceProxy;

public class SystemConfigurationProxy extends InterfaceProxy<ISystemConfiguration> implements ISystemConfiguration {

    public SystemConfigurationProxy(ISystemConfiguration impl) {
        super(impl, "coreservices.cloud.ISystemConfiguration");
    }

    @Override
    public void downloadDLC() {
        ProxyMsg msg = new ProxyMsg(SystemConfigurationProxy.this) {
            @Override
            public Void callImplementation() {
                mImplementation.downloadDLC();
                return null;
            }
        };
        callInterfaceImpl(msg);
    }

}
