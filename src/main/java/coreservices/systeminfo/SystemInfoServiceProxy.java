/*
 * Wraps an ISystemInfoService implementation. setAmpConfig packs the call into a ProxyMsg whose
 * callImplementation forwards the value to the wrapped object, then hands that message to
 * callInterfaceImpl instead of calling the implementation directly.
 */
package coreservices.systeminfo;

import mitetec.os.InterfaceProxy;

public class SystemInfoServiceProxy extends InterfaceProxy<ISystemInfoService> implements ISystemInfoService {

    public SystemInfoServiceProxy(ISystemInfoService implementation) {
        super(implementation, ISystemInfoService.DESCRIPTOR);
    }

    public void setAmpConfig(final String ampConfig) {
        ProxyMsg proxyMsg = new ProxyMsg(this) {
            @Override
            public Void callImplementation() {
                mImplementation.setAmpConfig(ampConfig);
                return null;
            }
        };
        callInterfaceImpl(proxyMsg);
    }
}
