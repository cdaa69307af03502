/*
 * Wraps an IClockListener so that onTimeChanged reaches it as a ProxyMsg. That message goes to
 * callInterfaceImpl with false as the second argument, and no descriptor is given to
 * InterfaceProxy.
 */
package coreservices.time;

import mitetec.os.InterfaceProxy;

public class ClockListenerProxy extends InterfaceProxy<IClockListener> implements IClockListener {

    public ClockListenerProxy(IClockListener implementation) {
        super(implementation, null);
    }

    public void onTimeChanged() {
        ProxyMsg proxyMsg = new ProxyMsg(this) {
            @Override
            public Void callImplementation() {
                mImplementation.onTimeChanged();
                return null;
            }
        };
        callInterfaceImpl(proxyMsg, false);
    }
}
