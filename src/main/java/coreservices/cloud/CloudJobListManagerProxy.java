/*
 * Turns ICloudJobListManager calls into proxy messages: pullJobs wraps the call in a ProxyMsg
 * whose callImplementation invokes the wrapped implementation, and callInterfaceImpl delivers that
 * message.
 */
package coreservices.cloud;

import mitetec.os.InterfaceProxy;

public class CloudJobListManagerProxy extends InterfaceProxy<ICloudJobListManager> implements ICloudJobListManager {
    public CloudJobListManagerProxy(ICloudJobListManager impl) {
        super(impl, "coreservices.cloud.ICloudJobListManager");
    }

    @Override
    public void pullJobs() {
        ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
            @Override
            public Void callImplementation() {
                ((ICloudJobListManager)mImplementation).pullJobs();
                return null;
            }
        };
        callInterfaceImpl(msg);
    }
}
