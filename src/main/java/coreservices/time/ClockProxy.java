/*
 * Fronts an IClock implementation under the descriptor string coreservices.time.IClock.
 * addListener wraps each listener in a new ClockListenerProxy before registering it, so
 * time-change callbacks go through that wrapper. removeListener, getTime and isValid call the
 * implementation directly with their arguments unchanged, without a ProxyMsg.
 */
package coreservices.time;

import mitetec.os.InterfaceProxy;

public class ClockProxy extends InterfaceProxy<IClock> implements IClock {

    public ClockProxy(IClock implementation) {
        super(implementation, "coreservices.time.IClock");
    }

    public void addListener(int clockId, IClockListener listener) {
        ClockListenerProxy listenerProxy = new ClockListenerProxy(listener);
        mImplementation.addListener(clockId, listenerProxy);
    }

    public void removeListener(int clockId, IClockListener listener) {
        mImplementation.removeListener(clockId, listener);
    }

    public long getTime(int clockId) {
        return mImplementation.getTime(clockId);
    }

    public boolean isValid(int clockId) {
        return mImplementation.isValid(clockId);
    }

}
